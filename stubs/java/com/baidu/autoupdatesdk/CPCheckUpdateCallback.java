/*
 * Plain stand-in for Baidu's app-update service (BDAutoUpdateSDK), which is not rebuilt here: it
 * always answers that there is no update.
 */
package com.baidu.autoupdatesdk;

public interface CPCheckUpdateCallback {
    void onCheckUpdateCallback(AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall);
}
