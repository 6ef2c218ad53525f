package com.melnovio.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A settings entry whose value, 0 to 100, is picked on a seek bar in a dialog. The settings screen
 * opens that dialog (SeekBarDialog) itself.
 */
public class SeekBarPreferenceCompat extends DialogPreference {

    public SeekBarPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class SeekBarDialog extends PreferenceDialogFragmentCompat {
        private SeekBar seekBar;

        public static SeekBarDialog newInstance(String key) {
            SeekBarDialog dialog = new SeekBarDialog();
            Bundle args = new Bundle(1);
            args.putString(ARG_KEY, key);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        protected View onCreateDialogView(Context context) {
            seekBar = new SeekBar(context);
            seekBar.setProgress(((SeekBarPreferenceCompat) getPreference()).getPersistedInt(0));
            return seekBar;
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            SeekBarPreferenceCompat preference = (SeekBarPreferenceCompat) getPreference();
            // The change listener may refuse the new value.
            if (positiveResult && preference.callChangeListener(seekBar.getProgress())) {
                preference.persistInt(seekBar.getProgress());
            }
        }
    }
}
