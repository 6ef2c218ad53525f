package com.melnovio.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * The phone's vibrator for the flight alerts. vibrate starts a pattern that repeats until
 * stopPattern is given the same pattern (the alert cleared) or cancel; pause stops it for a
 * while and resume plays it again.
 */
public class SensorHub {
    private final Vibrator vibrator;
    private long[] current;

    public SensorHub(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** Patterns alternate off and on durations in ms, starting with a delay. */
    public void vibrate(long[] pattern) {
        current = pattern;
        vibrator.vibrate(pattern, 0);
    }

    /** Ends the repeating of this pattern, when it is the one playing. */
    public void stopPattern(long[] pattern) {
        if (current == pattern) {
            cancel();
        }
    }

    public void cancel() {
        current = null;
        vibrator.cancel();
    }

    public void pause() {
        vibrator.cancel();
    }

    public void resume() {
        if (current != null) {
            vibrator.vibrate(current, 0);
        }
    }
}
