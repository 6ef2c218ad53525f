package com.melnovio.util;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

/**
 * Plays the loaded sounds of a SoundPool. A looping sound plays again every repeatMs until
 * stopLoop(id) ends it, or stop ends them all; pause holds the loops and resume restarts them.
 */
public class SoundPlayer {
    private final SoundPool pool;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SparseArray<Runnable> loops = new SparseArray<Runnable>();

    public SoundPlayer(SoundPool pool) {
        this.pool = pool;
    }

    public void play(final int id, final int repeatMs, boolean loop) {
        pool.play(id, 1f, 1f, 0, 0, 1f);
        if (loop) {
            stopLoop(id);
            Runnable again = new Runnable() {
                @Override
                public void run() {
                    pool.play(id, 1f, 1f, 0, 0, 1f);
                    handler.postDelayed(this, repeatMs);
                }
            };
            loops.put(id, again);
            handler.postDelayed(again, repeatMs);
        }
    }

    /** Ends the loop of this sound. */
    public void stopLoop(int id) {
        Runnable loop = loops.get(id);
        if (loop != null) {
            handler.removeCallbacks(loop);
            loops.remove(id);
        }
    }

    public void stop() {
        for (int i = 0; i < loops.size(); i++) {
            handler.removeCallbacks(loops.valueAt(i));
        }
        loops.clear();
    }

    public void pause() {
        pool.autoPause();
        for (int i = 0; i < loops.size(); i++) {
            handler.removeCallbacks(loops.valueAt(i));
        }
    }

    public void resume() {
        pool.autoResume();
        for (int i = 0; i < loops.size(); i++) {
            handler.post(loops.valueAt(i));
        }
    }
}
