package com.melnovio.widget;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

/**
 * The joystick-mode entry of the settings screen; the screen shows the chosen mode as its summary.
 */
public class ModeSelectPreference extends Preference {

    public ModeSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
