/*
 * Plain stand-in for Baidu's app-update service (BDAutoUpdateSDK), which is not rebuilt here: it
 * always answers that there is no update.
 */
package com.baidu.autoupdatesdk;

/** A newer app package offered by the update service. */
public class AppUpdateInfo {
}
