package com.melnovio.util;

import android.util.Log;

/**
 * The app's log, written to logcat.
 */
public class AppLog {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
