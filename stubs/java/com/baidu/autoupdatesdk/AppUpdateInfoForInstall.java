/*
 * Plain stand-in for Baidu's app-update service (BDAutoUpdateSDK), which is not rebuilt here: it
 * always answers that there is no update.
 */
package com.baidu.autoupdatesdk;

/** An update already downloaded and ready to install. */
public class AppUpdateInfoForInstall {
    private String installPath;

    public String getInstallPath() {
        return installPath;
    }
}
