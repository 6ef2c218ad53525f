/*
 * Plain stand-in for Baidu's app-update service (BDAutoUpdateSDK), which is not rebuilt here: it
 * always answers that there is no update.
 */
package com.baidu.autoupdatesdk;

import android.content.Context;

public class BDAutoUpdateSDK {

    /** There is never an update: both answers are null. */
    public static void cpUpdateCheck(Context context, CPCheckUpdateCallback callback) {
        callback.onCheckUpdateCallback(null, null);
    }

    public static void cpUpdateDownload(Context context, AppUpdateInfo info, CPUpdateDownloadCallback callback) {
        callback.onFail(new UnsupportedOperationException("no update service"), null);
    }

    public static void cpUpdateInstall(Context context, String apkPath) {
    }
}
