/*
 * Draws a horizon line across the view, tilted against the roll about its own centre and shifted
 * by the pitch, with the rounded heading as text at the top left; each setter only stores its
 * value and redraws.
 */
package com.melnovio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The drone's attitude: a horizon line tilted by the roll and moved by the pitch (degrees), and
 * the heading in degrees.
 */
public class FlightInfoView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float pitch;
    private float roll;
    private float heading;

    public FlightInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
        paint.setTextSize(24);
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
        invalidate();
    }

    public void setRoll(float roll) {
        this.roll = roll;
        invalidate();
    }

    public void setHeading(float heading) {
        this.heading = heading;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        // Pitch moves the line by pitch/180 of the height: on a view 360 px high, 10 degrees puts
        // it 20 px below the middle.
        float cy = getHeight() / 2f + pitch * getHeight() / 180f;
        canvas.save();
        // Rotating by -roll about the line's centre tilts it against the drone's roll.
        canvas.rotate(-roll, cx, cy);
        canvas.drawLine(0, cy, getWidth(), cy, paint);
        canvas.restore();
        canvas.drawText(Math.round(heading) + "°", 8, paint.getTextSize() + 4, paint);
    }
}
