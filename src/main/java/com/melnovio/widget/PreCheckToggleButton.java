package com.melnovio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

/**
 * A toggle button that asks its listener first: the state changes only when onPreCheck returns
 * true.
 */
public class PreCheckToggleButton extends ToggleButton {
    private PreCheckListener listener;

    public PreCheckToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPreCheckListener(PreCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public void toggle() {
        if (listener == null || listener.onPreCheck(this)) {
            super.toggle();
        }
    }

    public interface PreCheckListener {
        boolean onPreCheck(View view);
    }
}
