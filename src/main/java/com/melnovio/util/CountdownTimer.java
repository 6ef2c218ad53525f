package com.melnovio.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down on the UI thread: onTick(steps left) at once and after each step, then onFinish
 * when none are left. Example: start(1000, 3000) ticks 3, 2, 1 a second apart and finishes a
 * second after the last tick.
 */
public class CountdownTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CountdownListener listener;
    private long stepMs;
    private int remaining;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (remaining <= 0) {
                listener.onFinish();
                return;
            }
            listener.onTick(remaining);
            remaining--;
            handler.postDelayed(this, stepMs);
        }
    };

    public CountdownTimer(CountdownListener listener) {
        this.listener = listener;
    }

    /** Starts again from the top if already running. */
    public void start(long stepMs, long totalMs) {
        cancel();
        this.stepMs = stepMs;
        remaining = (int) (totalMs / stepMs);
        handler.post(tick);
    }

    /** No further tick and no onFinish. */
    public void cancel() {
        handler.removeCallbacks(tick);
    }

    public interface CountdownListener {
        void onTick(int remaining);

        void onFinish();
    }
}
