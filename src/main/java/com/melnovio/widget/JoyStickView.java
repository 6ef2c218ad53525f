/*
 * Tracks one finger as a handle offset from a base centre, clamps that offset to the base radius,
 * and reports press, release and double tap to a listener while callers poll the normalised
 * position. onTouchEvent sets the centre on down and the offset on each move, onDraw paints base
 * and handle from those same fields, and a release or cancel zeroes the offset.
 */
package com.melnovio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch stick. The base's radius is size × half the view's smaller side; a movable stick puts
 * its base where the finger comes down, else the base stays in the middle. The position is the
 * handle's offset from the base's centre in radii, -1..1 each way, x to the right and y up, and 0
 * while not touched. Two touches within 300 ms are a double tap.
 */
public class JoyStickView extends View {
    private boolean stickEnabled = true;
    private boolean movable;
    /**
     * Fraction of half the smaller side used as the base radius; 0.5 on a 400 by 300 view gives 75
     * px.
     */
    private float size = 0.5f;
    private Drawable background;
    private Drawable handle;
    private JoyStickListener listener;
    private boolean touched;
    /**
     * Event time of the previous down, compared with the next down for the double tap.
     */
    private long lastDown;
    private float centerX, centerY, offsetX, offsetY;

    public JoyStickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStickEnabled(boolean enabled) {
        stickEnabled = enabled;
    }

    public void setSize(float size) {
        this.size = size;
        invalidate();
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public void setStickImages(int backgroundRes, int handleRes) {
        background = getContext().getDrawable(backgroundRes);
        handle = getContext().getDrawable(handleRes);
        invalidate();
    }

    public void setJoyStickListener(JoyStickListener listener) {
        this.listener = listener;
    }

    public boolean isTouched() {
        return touched;
    }

    public void getStickPosition(PointF point) {
        float radius = radius();
        if (!touched || radius == 0) {
            point.set(0, 0);
        } else {
            // Dividing by the radius gives -1..1 because moveHandle keeps the offset within it; y
            // is negated since screen y grows downwards.
            point.set(offsetX / radius, -offsetY / radius);
        }
    }

    private float radius() {
        return size * Math.min(getWidth(), getHeight()) / 2f;
    }

    private void moveHandle(float x, float y) {
        offsetX = x - centerX;
        offsetY = y - centerY;
        float radius = radius();
        float distance = (float) Math.hypot(offsetX, offsetY);
        // Beyond the rim the offset is scaled back onto the circle: with radius 75, an offset of
        // (150, 0) becomes (75, 0).
        if (distance > radius) {
            offsetX = offsetX * radius / distance;
            offsetY = offsetY * radius / distance;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!stickEnabled) {
            // Returning false while disabled leaves the touch to other views, and the rest of that
            // gesture does not come here.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = true;
                centerX = movable ? event.getX() : getWidth() / 2f;
                centerY = movable ? event.getY() : getHeight() / 2f;
                moveHandle(event.getX(), event.getY());
                if (listener != null) {
                    listener.onStickPressed(this);
                    // The double tap is reported after onStickPressed for the same down.
                    if (event.getEventTime() - lastDown < 300) {
                        listener.onDoubleTap(this);
                    }
                }
                // Recorded whether or not a listener is set, so a listener added later still sees
                // correct timing.
                lastDown = event.getEventTime();
                return true;
            case MotionEvent.ACTION_MOVE:
                moveHandle(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touched = false;
                offsetX = 0;
                offsetY = 0;
                invalidate();
                if (listener != null) {
                    listener.onStickReleased(this);
                }
                return true;
            default:
                // Other actions are consumed so the gesture keeps coming to this view.
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = touched ? centerX : getWidth() / 2f;
        float cy = touched ? centerY : getHeight() / 2f;
        int r = (int) radius();
        if (background != null) {
            background.setBounds((int) cx - r, (int) cy - r, (int) cx + r, (int) cy + r);
            background.draw(canvas);
        }
        if (handle != null) {
            int hx = (int) (cx + offsetX);
            int hy = (int) (cy + offsetY);
            // The handle is drawn as a square of side r, half the base's width, centred on the
            // clamped offset.
            handle.setBounds(hx - r / 2, hy - r / 2, hx + r / 2, hy + r / 2);
            handle.draw(canvas);
        }
    }

    public interface JoyStickListener {
        void onStickPressed(JoyStickView view);

        void onStickReleased(JoyStickView view);

        void onDoubleTap(JoyStickView view);
    }
}
