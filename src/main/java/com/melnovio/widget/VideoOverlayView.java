/*
 * Draws a green outline of the tracked face, plus one short stroke beside it toward each active
 * direction, on a transparent surface over the video. setFaceRect and setMode repaint at once by
 * locking the holder's canvas. The direction and tracking setters only store their value, so it
 * shows on the next repaint. Each repaint reads the face box once into a local and draws from
 * that.
 */
package com.melnovio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Drawn over the live video during face tracking: the face's box and an arrow toward the side the
 * drone turns or climbs to. Horizontal state: 0 none, 1 left, 2 centre, 3 right; vertical state:
 * 1 up, 2 centre, 3 down; tracking state 1 while a face is tracked, else 0. Mode 0 draws nothing.
 * The setters may be called from any thread.
 */
public class VideoOverlayView extends SurfaceView {
    /**
     * One paint serves both the box and the arrows: a green stroke 4 px wide, never filled.
     */
    private final Paint paint = new Paint();
    private Rect faceRect;
    private volatile int horizontalState;
    private volatile int verticalState;
    private volatile int trackingState;
    private volatile int mode = 1;

    public VideoOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A transparent surface format lets the cleared pixels show the video beneath the overlay.
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public void setFaceRect(Rect rect) {
        // The box is copied, so later changes by the caller to its own Rect don't move the drawn
        // box. Null clears the box at the next repaint.
        faceRect = rect == null ? null : new Rect(rect);
        redraw();
    }

    public int getHorizontalState() {
        return horizontalState;
    }

    /**
     * No repaint here: a new direction shows only after the next setFaceRect or setMode.
     */
    public void setHorizontalState(int state) {
        horizontalState = state;
    }

    public int getVerticalState() {
        return verticalState;
    }

    public void setVerticalState(int state) {
        verticalState = state;
    }

    public int getTrackingState() {
        return trackingState;
    }

    public void setTrackingState(int state) {
        trackingState = state;
    }

    public void setMode(int mode) {
        this.mode = mode;
        redraw();
    }

    private void redraw() {
        SurfaceHolder holder = getHolder();
        // lockCanvas gives null while the surface isn't ready; the repaint is then skipped and
        // nothing is drawn until a later call.
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        // CLEAR mode wipes the last frame to full transparency. Drawing transparent in the default
        // blend mode would leave the old box in place.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // A local copy keeps one box for the whole repaint, even if another thread calls
        // setFaceRect meanwhile.
        Rect rect = faceRect;
        if (mode != 0 && rect != null) {
            canvas.drawRect(rect, paint);
            int cx = rect.centerX();
            int cy = rect.centerY();
            // The stroke starts 20 px outside the box edge and is 40 px long. For example, a box
            // 100 px wide centred at x=200 gives arm 70, so a left arrow runs from x=130 to x=90.
            int arm = rect.width() / 2 + 20;
            if (horizontalState == 1) {
                canvas.drawLine(cx - arm, cy, cx - arm - 40, cy, paint);
            } else if (horizontalState == 3) {
                canvas.drawLine(cx + arm, cy, cx + arm + 40, cy, paint);
            }
            // The same rule applies vertically, using half the height plus 20.
            arm = rect.height() / 2 + 20;
            if (verticalState == 1) {
                canvas.drawLine(cx, cy - arm, cx, cy - arm - 40, paint);
            } else if (verticalState == 3) {
                canvas.drawLine(cx, cy + arm, cx, cy + arm + 40, paint);
            }
        }
        // Every canvas that was locked must be posted back, or the surface stays locked.
        holder.unlockCanvasAndPost(canvas);
    }
}
