/*
 * Plain stand-in for Baidu's app-update service (BDAutoUpdateSDK), which is not rebuilt here: it
 * always answers that there is no update.
 */
package com.baidu.autoupdatesdk;

public interface CPUpdateDownloadCallback {
    void onStart();

    void onDownloadComplete(String apkPath);

    void onPercent(int percent, long received, long size);

    void onFail(Throwable error, String response);

    void onStop();
}
