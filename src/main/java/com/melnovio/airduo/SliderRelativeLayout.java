/*
 * Hosts a drag slider: a touch that starts on loveView hides that view and draws a bitmap that
 * follows the finger. Dragging past the right limit sends message 112 to the handler given through
 * setMainHandler. Releasing short of the limit animates the slider back to the left. The three
 * child images are looked up by id after inflation, and the handler must be set before any touch,
 * because the drag end and the scroll back both post to it.
 */
package com.melnovio.airduo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melnovio.aeeduo.R;

public class SliderRelativeLayout extends RelativeLayout {

    private Context context;
    private Bitmap sliderBitmap = null;
    private int sliderX = 0;
    private ImageView loveImage = null;
    private ImageView leftRingImage = null;
    private ImageView rightRingImage = null;

    /**
     * Serves both as the base step in pixels and as the delay in milliseconds between scroll-back
     * ticks.
     */
    private static int scrollStep = 10;
    private static float scrollFriction = 0.90f;
    private static int edgeMargin = 0;

    private Handler mainHandler = null;

    public SliderRelativeLayout(Context context) {
        super(context);
        this.context = context;
        loadBitmap();
    }

    public SliderRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;
        loadBitmap();
    }

    public SliderRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        loadBitmap();
    }

    private void drawSlider(Canvas canvas) {
        // The bitmap's right edge sits at the finger. For example, with a bitmap 80 wide, a
        // loveView 60 wide and the finger at 120, bitX is 40, which is below 60, so loveView shows
        // again and nothing is drawn.
        int bitX = sliderX - sliderBitmap.getWidth();
        int bitY = loveImage.getTop();

        if (bitX < loveImage.getWidth()) {
            loveImage.setVisibility(View.VISIBLE);
            return;
        }

        // Past the limit, reachedEnd has already sent message 112, and the bitmap is not drawn.
        if (reachedEnd()) {
            return;
        } else {
            loveImage.setVisibility(View.INVISIBLE);
            if (bitX < 0) {
                bitX = 5;
            }
            canvas.drawBitmap(sliderBitmap, bitX, bitY, null);
        }
    }

    private Runnable scrollRunnable = new Runnable() {
        public void run() {
            // Each tick moves (int)(0.90 × 10) = 9 px left. From sliderX 60 it goes 51, 42 … 6,
            // then -3, where it stops reposting.
            sliderX = sliderX - (int) (scrollFriction * scrollStep);
            if (sliderX >= 0) {
                mainHandler.postDelayed(scrollRunnable, scrollStep);
                invalidate();
            }
        }
    };

    private void releaseSlider(MotionEvent event) {
        // The loveView width is subtracted from the release point. For example, release at 100
        // with width 40 starts the scroll back from 60, and a release within the first 40 px
        // starts none.
        sliderX = (int) event.getX() - loveImage.getWidth();

        if (sliderX >= 0) {
            mainHandler.postDelayed(scrollRunnable, scrollStep);
        }
    }

    private boolean isTouchOnSlider(MotionEvent event) {
        Rect r = new Rect();
        loveImage.getHitRect(r);
        // Hiding loveView on a hit lets the drawn bitmap take its place while dragging.
        if (r.contains((int) event.getX(), (int) event.getY())) {
            loveImage.setVisibility(View.INVISIBLE);
            return true;
        } else {
            return false;
        }
    }

    private void loadBitmap() {
        if (sliderBitmap == null) {
            sliderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.takeoffcircle);
        }
    }

    private boolean reachedEnd() {
        // Limit is the layout width minus edgeMargin (0) and the right ring width; for example,
        // 800 − 0 − 100 = 700, so sliderX 701 counts as the end.
        int maxX = getScreenWidth() - edgeMargin;
        maxX = maxX - rightRingImage.getWidth();
        if (sliderX > maxX) {
            // Sent on every call that finds the slider past the limit, including each redraw
            // there.
            Message msg = mainHandler.obtainMessage(112);
            msg.sendToTarget();
            return true;
        }
        return false;
    }

    private int getScreenWidth() {
        // Uses the layout's own width, not the display's.
        return getWidth();
    }

    /**************************************************************************/
    /*****视图层 Start ****/
    /**************************************************************************/

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSlider(canvas);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only after inflation, so drawing or touching before this point finds null
        // views.
        loveImage = findViewById(R.id.loveView);
        leftRingImage = findViewById(R.id.leftRing);
        rightRingImage = findViewById(R.id.rightRing);
    }

    /**************************************************************************/
    /*****视图层 End ****/
    /**************************************************************************/


    /**************************************************************************/
    /*****触摸 Start ****/
    /**************************************************************************/

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Moves arrive only after a DOWN that returned true, so dragging always starts on
                // loveView.
                sliderX = (int) event.getX();
                invalidate();
                return true;

            case MotionEvent.ACTION_DOWN:
                // A new touch stops a back-scroll still under way.
                mainHandler.removeCallbacks(scrollRunnable);
                sliderX = (int) event.getX();
                return isTouchOnSlider(event);

            case MotionEvent.ACTION_UP:
                // Releasing past the limit has already sent the message inside reachedEnd, so no
                // scroll back starts.
                if (!reachedEnd()) {
                    releaseSlider(event);
                }
                return true;

            default:
                break;
        }

        return super.onTouchEvent(event);
    }

    /**************************************************************************/
    /*****触摸 End ****/
    /**************************************************************************/

    public void setMainHandler(Handler h) {
        // Receives message 112 and the scroll-back posts; it must be set before the first touch.
        mainHandler = h;
    }
}
