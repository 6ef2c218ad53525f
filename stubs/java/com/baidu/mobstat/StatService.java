/*
 * Plain stand-in for Baidu Mobile Statistics (an analytics service, not rebuilt here): the app's
 * screens report their pages to it; this stand-in sends nothing anywhere.
 */
package com.baidu.mobstat;

import android.app.Activity;
import android.content.Context;

public class StatService {

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onPageStart(Context context, String page) {
    }

    public static void onPageEnd(Context context, String page) {
    }
}
