package com.melnovio.util;

import android.util.Log;

/**
 * Debug lines of the flight screens, written to logcat.
 */
public class DebugLog {

    public static void log(String message) {
        Log.d("DebugLog", message);
    }
}
