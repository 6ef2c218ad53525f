package com.melnovio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A container that shows every touch on its children to a listener first; the listener takes the
 * touch from the children by returning true.
 */
public class TouchEventListenerViewGroup extends FrameLayout {
    private OnInterceptListener listener;

    public TouchEventListenerViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInterceptListener(OnInterceptListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (listener != null && listener.onInterceptTouch(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public interface OnInterceptListener {
        boolean onInterceptTouch(MotionEvent ev);
    }
}
