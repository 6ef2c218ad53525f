/*
 * Passes the system UI visibility flags of an activity's decor view to a Listener between start
 * and stop.
 */
package com.melnovio.airduo;

import android.app.Activity;
import android.view.View;

/**
 * Reports changes of the system bars' visibility of an activity's window.
 */
public class VisibilityTracker {

    public interface Listener {
        void onChanged(int visibility);
    }

    public void start(Activity activity, final Listener listener) {
        // The decor view holds one such listener, so this replaces any listener set before.
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        listener.onChanged(visibility);
                    }
                });
    }

    public void stop(Activity activity) {
        // Clears whatever listener the decor view holds, including one not set through this
        // tracker.
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }
}
