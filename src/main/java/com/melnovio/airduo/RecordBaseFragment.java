/*
 * Base for fragments that show a record control: a progress bar when idle, and a toggle button
 * with an elapsed timer while recording. Subclasses inflate the layout and assign the three views.
 * A host drives the display through the public setters and receives clicks and start/stop requests
 * through ActionListener. The toggle's checked state is set only by the host, because the touch
 * handler consumes the button's touches.
 */
package com.melnovio.airduo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnovio.util.AppUtils;
import com.melnovio.widget.NumberCircleProgressBar;

public abstract class RecordBaseFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    protected ToggleButton toggleButton;
    protected TextView timeView;
    protected NumberCircleProgressBar progressBar;

    private ActionListener listener = null;
    /**
     * Mirrors what setToggleChecked last applied, so repeated calls with the same value leave the
     * views alone.
     */
    private boolean toggleChecked = false;

    /**
     * Must assign progressBar, toggleButton and timeView, or onCreateView throws.
     */
    protected abstract View inflateContent(LayoutInflater inflater, ViewGroup container);

    /**
     * The idle state shows only the progress bar. It clears the mirrored flag and unchecks the
     * button with it.
     */
    public void resetToIdle() {
        toggleButton.setVisibility(View.INVISIBLE);
        timeView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        toggleButton.setChecked(false);
        toggleChecked = false;
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public void setProgressEnabled(boolean enabled) {
        progressBar.setEnabled(enabled);
    }

    /**
     * Clears the mirrored flag but not the button's checked state, so a later
     * setToggleChecked(true) still reapplies the check and shows the timer.
     */
    public void showRecording() {
        resetTimer();
        toggleButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void setElapsedTime(int elapsed) {
        timeView.setText(AppUtils.formatElapsed(elapsed));
    }

    public void setToggleEnabled(boolean enabled) {
        toggleButton.setEnabled(enabled);
    }

    @SuppressLint("SetTextI18n")
    public void resetTimer() {
        timeView.setText("00:00");
        toggleChecked = false;
    }

    /**
     * Example: after resetTimer sets the flag to false, setToggleChecked(true) checks the button
     * and shows the time. A second call with true changes nothing.
     */
    public void setToggleChecked(boolean checked) {
        if (toggleChecked != checked) {
            toggleChecked = checked;
            if (checked) {
                toggleButton.setChecked(true);
                timeView.setVisibility(View.VISIBLE);
            } else {
                toggleButton.setChecked(false);
                timeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(progressBar)) {
            if (listener != null)
                listener.onProgressClick();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateContent(inflater, container);

        if (progressBar == null || toggleButton == null || timeView == null) {
            throw new IllegalArgumentException("corresponding view should be assigned");
        }

        progressBar.setOnClickListener(this);
        // A touch listener is used instead of a click listener so the handler in onTouch can
        // decide start or stop before the button would toggle itself.
        toggleButton.setOnTouchListener(this);
        return rootView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.equals(toggleButton)) {
            // Without a listener, returning false lets the ToggleButton handle the touch itself
            // and flip its own state.
            if (listener == null)
                return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setPressed(false);
                // The current checked state picks the action: checked means recording is on, so
                // release asks to stop. The button stays unchanged until the host calls
                // setToggleChecked.
                if (toggleButton.isChecked())
                    listener.onStopRecording();
                else
                    listener.onStartRecording();
            }
        }
        // Consuming the touch keeps the ToggleButton from toggling on release.
        return true;
    }


    interface ActionListener {
        void onProgressClick();
        void onStartRecording();
        void onStopRecording();
    }
}
