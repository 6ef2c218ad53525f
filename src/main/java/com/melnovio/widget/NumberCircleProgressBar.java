/*
 * Draws a full light-grey ring, then a coloured arc over it from the top for the progress, with
 * the percentage centred; setProgress clamps and redraws.
 */
package com.melnovio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled to the progress (0 to 100), with the number in its middle. Greyed out when
 * disabled.
 */
public class NumberCircleProgressBar extends View {
    private int progress = 0;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public NumberCircleProgressBar(Context context) {
        this(context, null);
    }

    public NumberCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
    }

    public void setProgress(int progress) {
        // Values outside 0..100 are clamped: 150 shows as 100, -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = isEnabled() ? Color.rgb(0x15, 0x65, 0xC0) : Color.GRAY;
        // Insetting by half the stroke keeps the whole ring inside the view instead of clipped at
        // its edges.
        float inset = ringPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        ringPaint.setColor(Color.LTGRAY);
        canvas.drawArc(bounds, 0, 360, false, ringPaint);
        ringPaint.setColor(color);
        // The sweep starts at -90 degrees, the top, and runs clockwise: progress 25 gives 90
        // degrees.
        canvas.drawArc(bounds, -90, progress * 360 / 100f, false, ringPaint);
        textPaint.setColor(color);
        // ascent is negative, so subtracting the mean of descent and ascent lowers the baseline
        // until the text's middle sits on the view's centre.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(progress + "%", getWidth() / 2f, y, textPaint);
    }
}
