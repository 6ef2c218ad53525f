/*
 * Moves a thumb circle of half the view's height along with the finger and calls the listener only
 * when a drag that began on the thumb ends at the right end; every release or cancel returns the
 * thumb to the left. The text's gradient shader is built in onDraw once the width is known, and
 * setColors clears it so the next draw rebuilds it.
 */
package com.melnovio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melnovio.aeeduo.R;

/**
 * Slide to confirm: a round thumb on the left that the finger drags along; let go at the right
 * end, it completes the slide, else it springs back.
 */
public class SlideView extends View {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private float[] positions;
    private int[] textColors;
    private SlideListener listener;
    private boolean dragging;
    private float thumbX;

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = context.getString(R.string.slide_to_confirm);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(36);
        textPaint.setTextAlign(Paint.Align.CENTER);
        thumbPaint.setColor(Color.rgb(21, 101, 192));
    }

    /** The text's colours (a gradient across the view, at the given positions or evenly). */
    public void setColors(float[] positions, int backgroundColor, int[] textColors) {
        this.positions = positions;
        this.textColors = textColors;
        setBackgroundColor(backgroundColor);
        textPaint.setShader(null);
        invalidate();
    }

    public void setSlideListener(SlideListener listener) {
        this.listener = listener;
    }

    private float thumbRadius() {
        return getHeight() / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float r = thumbRadius();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down outside the thumb's width at the left returns false, so the rest of that
                // gesture never arrives here.
                dragging = event.getX() <= 2 * r;
                return dragging;
            case MotionEvent.ACTION_MOVE:
                // The thumb's centre follows the finger, clamped to the track: with width 600 and
                // height 100 (r 50), x 300 gives thumbX 250.
                thumbX = Math.max(0, Math.min(event.getX() - r, getWidth() - 2 * r));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // Completion needs the finger within one radius of the right end, at least 550 in
                // that example.
                boolean done = dragging && event.getX() >= getWidth() - r;
                dragging = false;
                thumbX = 0;
                invalidate();
                if (done && listener != null) {
                    listener.onSlideComplete();
                }
                return true;
            default:
                // Any other action, such as a cancel, resets the thumb without completing.
                dragging = false;
                thumbX = 0;
                invalidate();
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textColors != null && textPaint.getShader() == null && getWidth() > 0) {
            // A null positions array spaces the colours evenly across the width.
            textPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, textColors, positions,
                    Shader.TileMode.CLAMP));
        }
        // Adding a third of the text size to the centre roughly centres the text vertically.
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f + textPaint.getTextSize() / 3, textPaint);
        float r = thumbRadius();
        canvas.drawCircle(thumbX + r, r, r, thumbPaint);
    }

    public interface SlideListener {
        void onSlideComplete();
    }
}
