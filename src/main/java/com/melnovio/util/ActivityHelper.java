package com.melnovio.util;

import android.app.Activity;
import android.media.AudioManager;

public class ActivityHelper {

    /** The volume keys set the volume of the app's sounds (the music stream). */
    public static void init(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
