package com.melnovio.widget;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnovio.aeeduo.R;

/**
 * The hint of the hold-to-launch buttons. While the button is held it says to keep holding and
 * fills a bar over the 2.4 s hold; with the motors on it says to toss the drone. Otherwise it is
 * hidden.
 */
public class TossHintFragment extends Fragment {
    private TextView text;
    private ProgressBar progress;
    private ObjectAnimator fill;
    private boolean motorOn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_toss_hint, container, false);
        text = (TextView) root.findViewById(R.id.toss_hint_text);
        progress = (ProgressBar) root.findViewById(R.id.toss_hint_progress);
        fill = ObjectAnimator.ofInt(progress, "progress", 0, progress.getMax());
        fill.setDuration(2400);
        root.setVisibility(View.INVISIBLE);
        return root;
    }

    /** true: the button is being held; false: hides the hint. */
    public void showHint(boolean holding) {
        if (!holding) {
            reset();
            return;
        }
        text.setText(R.string.toss_hint_hold);
        progress.setVisibility(View.VISIBLE);
        fill.start();
        getView().setVisibility(View.VISIBLE);
    }

    /** Ends a hold: shows the toss hint with the motors on, else hides. */
    public void reset() {
        fill.cancel();
        progress.setProgress(0);
        progress.setVisibility(View.INVISIBLE);
        text.setText(R.string.toss_hint_toss);
        getView().setVisibility(motorOn ? View.VISIBLE : View.INVISIBLE);
    }

    public void setMotorOn(boolean on) {
        motorOn = on;
        reset();
    }
}
