/*
 * Builds the main settings screen from a preference XML, hides entries that the device model or a
 * resource flag rules out, and routes each remaining click either to SubSettingsActivity (choosing
 * the screen through the "sub_fragment" extra) or to a stored setting in AppSettings. It also
 * follows the drone connection: each connect or change asks the device controller for its version,
 * and onCommandResult compares that answer with the version UpgradeManager offers to decide
 * whether the firmware check opens the update screen. The app update check runs through SDK
 * callbacks that drive a shared progress dialog. The controller is created in onResume and
 * released in onPause, and the cache size summary is recomputed in the background on resume and
 * after a clear.
 */
package com.melnovio.airduo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.util.Log;
import android.view.View;

import com.melnovio.aeeduo.R;
import com.melnovio.cache.CacheUtils;
import com.melnovio.settings.AppSettings;
import com.melnovio.util.AppUtils;
import com.melnovio.util.DisplayUtils;
import com.melnovio.cache.CacheManager;
import com.melnovio.widget.ModeSelectPreference;
import com.melnovio.widget.SeekBarPreferenceCompat;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraProtocol;
import com.dalrorio.camera.CameraClient.FileInfo;
import com.dalrorio.upgrade.UpgradeManager;
import com.dalrorio.device.DeviceModel;

/**
 * The Settings Fragment
 */
public class SettingsFragment extends ConnectionPrefFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        CameraProtocol.Command {
    /**
     * Shared by the firmware check, the app update check and the download progress;
     * dismissProgress closes whichever of them is showing. ClearCacheTask keeps its own dialog.
     */
    private ProgressDialog progressDialog;
    private AppSettings droneSettings;

    // Device settings //////////////////////////
    private PreferenceCategory deviceCategory;
    private Preference magCalibrationPref;
    private Preference gyroCalibrationPref;
    private Preference cameraTonePref;
    private Preference flyingSpeedPref;
    private ModeSelectPreference joystickModePref;
    private CheckBoxPreference rcConfirmPref;
    private ListPreference droneFacePref;

    // System settings //////////////////////////
    private PreferenceCategory systemCategory;
    private Preference clearCachePref;
    private Preference aboutAircraftPref;
    private Preference checkAppUpdatePref;
    private Preference checkFwUpdatePref;
    private CheckBoxPreference showTipPref;
    private Preference formatSdcardPref;

    /**
     * The firmware-check thread waits on this monitor. onCommandResult notifies it once message 8
     * has set hasNewerVersion.
     */
    private final Object updateLock = new Object();
    /**
     * Handles the three outcomes of the app update check. No info at all gives a hint. Only a full
     * package offers a download. A patch offers an install from its path.
     */
    private com.baidu.autoupdatesdk.CPCheckUpdateCallback appUpdateCallback = new com.baidu.autoupdatesdk.CPCheckUpdateCallback() {
        public void onCheckUpdateCallback(com.baidu.autoupdatesdk.AppUpdateInfo newApkInfo,
                      com.baidu.autoupdatesdk.AppUpdateInfoForInstall patchInfo) {
            // hide progress dialog first
            dismissProgress();
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // With nothing to offer, the hint depends on the network: "latest" when online, "no
            // internet" otherwise.
            if (newApkInfo == null && patchInfo == null) {
                showHint(AppUtils.isNetworkAvailable(activity) ?
                        getResources().getString(R.string.upd_app_version_latest) :
                        getResources().getString(R.string.hint_no_internet));
                return;
            }
            AlertDialog.Builder builder;
            if (newApkInfo != null && patchInfo == null) {
                builder = new AlertDialog.Builder(activity)
                        .setTitle(R.string.upd_app_version_new_title)
                        .setMessage(R.string.upd_app_version_new_msg_download)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (getActivity() == null) {
                                    return;
                                }
                                // Closes the check dialog, if still showing, before the field is
                                // replaced by a horizontal bar that appUpdateListener fills from 0
                                // to 100.
                                dismissProgress();
                                progressDialog = new ProgressDialog(getActivity());
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setMessage(getString(R.string.str_wait));
                                progressDialog.setMax(100);
                                progressDialog.show();
                                com.baidu.autoupdatesdk.BDAutoUpdateSDK.cpUpdateDownload(getActivity(), newApkInfo, appUpdateListener);
                            }
                        });
            } else {
                // Reached whenever patchInfo is non-null, including when a full package is also
                // offered.
                builder = new AlertDialog.Builder(activity)
                        .setTitle(R.string.upd_app_version_new_title)
                        .setMessage(R.string.upd_app_version_new_msg_install)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (getActivity() == null) {
                                    return;
                                }
                                com.baidu.autoupdatesdk.BDAutoUpdateSDK.cpUpdateInstall(getActivity(), patchInfo.getInstallPath());
                            }
                        });
            }
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    };
    /**
     * Download listener for the full package. onPercent writes into the horizontal dialog created
     * by the download button, and completion closes it and starts the install.
     */
    private com.baidu.autoupdatesdk.CPUpdateDownloadCallback appUpdateListener = new com.baidu.autoupdatesdk.CPUpdateDownloadCallback() {
        public void onStart() {
        }

        public void onDownloadComplete(String apkFilePath) {
            dismissProgress();
            com.baidu.autoupdatesdk.BDAutoUpdateSDK.cpUpdateInstall(getActivity(), apkFilePath);
        }

        public void onPercent(int percent, long rcvLen, long fileSize) {
            // Assumes the dialog from the download button is still held in progressDialog. Percent
            // maps straight to its max of 100.
            progressDialog.setProgress(percent);
        }

        public void onFail(Throwable throwable, String response) {
            Log.w("SettingsFragment", "download failed,error:" + response + " exception:" + throwable);
            dismissProgress();
            if (getActivity() == null) {
                return;
            }
            showHint(getResources().getString(R.string.upd_app_version_download_failed));
        }

        public void onStop() {
        }
    };
    /**
     * Non-null only between onResume and onPause; onConnectionEstablished and the firmware thread
     * both use it.
     */
    private CameraFactory.CameraController deviceController;
    /**
     * Filled in initPreferences but not otherwise used here.
     */
    private UpgradeManager elanManager;
    /**
     * Sent as the "key_current_version" parcelable to the firmware update screen.
     */
    private FileInfo currentVersion = null;
    /**
     * Gates magnetometer and gyro calibration and SD card formatting. When it is false, those
     * clicks only show the connect hint.
     */
    private boolean droneConnected = false;

    /**
     * Constant true here, so the device model alone decides whether the firmware check entry
     * stays.
     */
    private boolean firmwareCheckEnabled = true;

    /**
     * Last version string received with command 8.
     */
    private String droneVersion = null;
    /**
     * Set only in onCommandResult and cleared in onConnectionLost. Until a message 8 arrives on the
     * current connection, the firmware check reports "latest".
     */
    private boolean hasNewerVersion = false;
    /**
     * Version name found by UpgradeManager for droneVersion, handed to the firmware update screen;
     * it may be null when nothing matches, and then isNewerVersion gives false.
     */
    private String newVersionName = null;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // The XML must be loaded before initPreferences, because every findPreference call there
        // looks up a key from it.
        setPreferencesFromResource(R.xml.pref_main, rootKey);
        initPreferences();
    }

    private void initPreferences() {

        // Each preference below is either wired to this fragment or removed from its category.
        // The choice depends on the device model, a resource flag, or nothing.
        droneSettings = AppSettings.getInstance(getActivity());
        elanManager = UpgradeManager.getInstance();
        // The model read here decides which of the optional entries below survive.
        DeviceModel deviceModel = DeviceModel.fromContext(getActivity());
        // Device settings //////////////////////////////////
        deviceCategory = (PreferenceCategory) findPreference("pref_category_device_key");

        magCalibrationPref = findPreference("pref_mag_calibration_key");
        // Magnetometer calibration stays only when isHasHdr() is true; gyro calibration below uses
        // isShowStorage().
        if (deviceModel.isHasHdr()) {
            magCalibrationPref.setOnPreferenceClickListener(this);
        } else {
            deviceCategory.removePreference(magCalibrationPref);
        }

        gyroCalibrationPref = findPreference("pref_gyro_calibration_key");
        if (deviceModel.isShowStorage()) {
            gyroCalibrationPref.setOnPreferenceClickListener(this);
        } else {
            deviceCategory.removePreference(gyroCalibrationPref);
        }

        cameraTonePref = findPreference("pref_camera_tone_key");
        cameraTonePref.setOnPreferenceClickListener(this);

        flyingSpeedPref = findPreference("pref_flying_speed_key");
        flyingSpeedPref.setOnPreferenceClickListener(this);

        rcConfirmPref = (CheckBoxPreference) findPreference("pref_rc_confirm_key");
        // These two entries are removed in every case, so their branches in onPreferenceChange are
        // not reached from this screen.
        deviceCategory.removePreference(rcConfirmPref);

        joystickModePref = (ModeSelectPreference) findPreference("pref_joystick_mode_key");
        deviceCategory.removePreference(joystickModePref);

        droneFacePref = (ListPreference) findPreference("pref_drone_face_key");

        if (getResources().getBoolean(R.bool.drone_face_switch)) {
            // The stored int is turned into the string value of the list, so the summary shows the
            // matching entry label.
            droneFacePref.setValue(String.valueOf(droneSettings.getDroneFace()));
            droneFacePref.setSummary(droneFacePref.getEntry());
            droneFacePref.setOnPreferenceChangeListener(this);
        } else {
            deviceCategory.removePreference(droneFacePref);
        }

        // System settings ///////////////////////////////
        systemCategory = (PreferenceCategory) findPreference("pref_category_system_key");

        clearCachePref = findPreference("pref_clear_cache_key");
        clearCachePref.setOnPreferenceClickListener(this);

        aboutAircraftPref = findPreference("pref_about_aircraft_key");
        aboutAircraftPref.setOnPreferenceClickListener(this);

        checkAppUpdatePref = findPreference("pref_check_app_update_key");
        systemCategory.removePreference(checkAppUpdatePref);
        checkFwUpdatePref = findPreference("pref_check_fw_update_key");
        // Both conditions must hold; firmwareCheckEnabled is always true, so this reduces to
        // isShowGps().
        if (deviceModel.isShowGps() && firmwareCheckEnabled) {
            checkFwUpdatePref.setOnPreferenceClickListener(this);
        } else {
            systemCategory.removePreference(checkFwUpdatePref);
        }

        showTipPref = (CheckBoxPreference) findPreference("pref_show_tip_key");
        // Tip id 31 is read here and written with the same id in onPreferenceChange, so the
        // checkbox mirrors that one flag.
        showTipPref.setChecked(droneSettings.isTipUnchecked(31));
        showTipPref.setOnPreferenceChangeListener(this);

        formatSdcardPref = findPreference("pref_format_sdcard_key");
        formatSdcardPref.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A detached fragment cannot start activities or show dialogs, so the click is consumed
        // without action.
        if (getActivity() == null) {
            return true;
        }

        // Every handled key returns false, and an unknown key falls through to the same false.
        switch (preference.getKey()) {
            case "pref_clear_cache_key": {
                new ClearCacheTask().execute();
                return false;
            }

            case "pref_mag_calibration_key":
                if (droneConnected) {
                    Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
                    intent.putExtra("sub_fragment", "mag_calibration_fragment");
                    startActivity(intent);
                } else {
                    showHint(getString(R.string.hint_connect_drone));
                }
                return false;

            case "pref_gyro_calibration_key":
                if (droneConnected) {
                    Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
                    intent.putExtra("sub_fragment", "gyro_calibration_fragment");
                    intent.putExtra("sub_from", 2);
                    // Request code 1. onActivityResult checks only resultCode, so any screen
                    // started this way returning 1 shows the device list.
                    startActivityForResult(intent, 1);
                } else {
                    showHint(getString(R.string.hint_connect_drone));
                }
                return false;
            case "pref_about_aircraft_key": {
                Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
                intent.putExtra("sub_fragment", "about_drone_fragment");
                startActivity(intent);
                return false;
            }
            case "pref_check_fw_update_key":
                // hasNewerVersion reflects the last version reply on the current connection;
                // before one arrives, the click only reports "latest".
                if (!hasNewerVersion) {
                    showHint(getResources().getString(R.string.upd_version_latest));
                } else {

                    // Cancelable, unlike the app check dialog; the worker thread below closes it
                    // after the wait.
                    progressDialog = ProgressDialog.show(
                            getActivity(), null, getString(R.string.str_wait), true, true);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A fresh version request; the reply comes through onCommandResult,
                            // which updates hasNewerVersion and notifies updateLock.
                            deviceController.getVersion(SettingsFragment.this);

                            synchronized (updateLock) {
                                try {
                                    // Waits at most 5000 ms. On timeout or interrupt, it goes on
                                    // with whatever hasNewerVersion holds then.
                                    updateLock.wait(5000);
                                } catch (InterruptedException ignored) {
                                }
                            }

                            progressDialog.dismiss();

                            // Read again, because onCommandResult may have changed it during the
                            // wait. Nothing opens once the fragment has left its activity.
                            if (hasNewerVersion && getActivity() != null) {
                                openFirmwareUpdate();
                            }
                        }
                    }).start();
                }
                return false;

            case "pref_check_app_update_key":
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    showHint(getResources().getString(R.string.hint_no_internet));
                } else {
                    // Not cancelable; appUpdateCallback closes it when the check returns.
                    progressDialog = ProgressDialog.show(
                            getActivity(), null, getString(R.string.str_wait), true, false);
                    // The result arrives asynchronously in appUpdateCallback, which also handles
                    // the case of no newer version.
                    com.baidu.autoupdatesdk.BDAutoUpdateSDK.cpUpdateCheck(getActivity(), appUpdateCallback);
                }
                return false;


            case "pref_camera_tone_key": {
                Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
                intent.putExtra("sub_fragment", "camera_tone_fragment");
                startActivity(intent);
            }
            return false;
            case "pref_flying_speed_key": {
                Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
                intent.putExtra("sub_fragment", "flying_speed_fragment");
                startActivity(intent);
            }
            return false;
            case "pref_format_sdcard_key": {
                if (droneConnected) {
                    Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
                    intent.putExtra("sub_fragment", "format_sdcard_fragment");
                    startActivity(intent);
                } else {
                    showHint(getString(R.string.hint_connect_drone));
                }
                return false;
            }
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Every branch returns true, so the framework always accepts and stores the new value.
        Log.i("SettingsFragment", "## key=" + preference.getKey() + ", newValue=" + newValue);
        switch (preference.getKey()) {
            case "pref_joystick_mode_key": {
                Integer mode = (Integer) newValue;
                setControlMode(mode);
                updateJoystickModeSummary(mode);
            }
            return true;
            case "pref_drone_face_key": {
                String value = (String) newValue;
                // The list values must be integer strings. A value such as "2" stores drone face
                // 2.
                int droneFace = Integer.parseInt(value);
                droneSettings.setDroneFace(droneFace);

                // Setting the value here, before the framework does, lets getEntry return the new
                // label for the summary at once.
                droneFacePref.setValue(value);
                droneFacePref.setSummary(droneFacePref.getEntry());
            }
            return true;
            case "pref_rc_confirm_key": {
                // The newValue is checked, but we set the negative value.
                boolean dontShowRcCheck = !((Boolean) newValue);
                droneSettings.setDontShowRcCheck(dontShowRcCheck);
            }
            return true;

            case "pref_show_tip_key": {
                boolean showTip = (boolean) newValue;
                // The checkbox state is stored as given under tip id 31, matching how
                // initPreferences reads it.
                droneSettings.setTipUnchecked(31, showTip);
            }
            return true;

            default:
                break;

        }

        return true;
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Seek bar preferences get their own dialog. It uses this fragment as target and the
        // support library's dialog tag, so the framework treats it as the open preference dialog.
        if (preference instanceof SeekBarPreferenceCompat) {
            SeekBarPreferenceCompat.SeekBarDialog dialog
                    = SeekBarPreferenceCompat.SeekBarDialog.newInstance(preference.getKey());
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(),
                    "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Only modes 0 and 1 are stored; any other value leaves the saved joystick mode unchanged.
     */
    private void setControlMode(int mode) {
        switch (mode) {
            case 0:
                droneSettings.setJoystickMode(0);
                break;
            case 1:
                droneSettings.setJoystickMode(1);
                break;
        }
    }

    private void updateJoystickModeSummary(int mode) {
        String[] modes = getResources().getStringArray(R.array.pref_joystick_mode_entries);

        // A mode past the end of the entry array is logged and leaves the summary as it was.
        if (mode < modes.length) {
            joystickModePref.setSummary(modes[mode]);
        } else {
            Log.e("SettingsFragment", "invalid mode:" + mode);
        }
    }

    /**
     * Does nothing when no dialog was created or it is already closed, so callbacks may call it
     * more than once.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * ClearCacheTask
     */
    private class ClearCacheTask extends AsyncTask<Void, Void, Void> {
        /**
         * Shadows the outer field, so clearing the cache never closes an update dialog, and the
         * reverse.
         */
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() == null) {
                return;
            }
            progressDialog = ProgressDialog.show(getActivity(), null,
                    getString(R.string.str_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Detached before the work starts: nothing is cleared, and onPostExecute still closes
            // the dialog.
            if (getActivity() == null) {
                return null;
            }
            // Both cache stores are cleared off the main thread; the size is read the same way in
            // CacheSizeTask.
            CacheManager.getInstance(getActivity()).clearAll();
            CacheUtils.clear();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (getActivity() == null) {
                return;
            }
            showHint(getResources().getString(R.string.clear_cache_ok));

            // Recomputes the size so the summary shows the emptied cache.
            new CacheSizeTask().execute();
        }
    }

    /**
     * CacheSizeTask
     */
    private class CacheSizeTask extends AsyncTask<Void, Void, Long> {

        @Override
        protected Long doInBackground(Void... voids) {
            if (getActivity() == null) {
                // Detached: reports 0 bytes instead of touching the caches.
                return 0L;
            }
            long size = 0;
            // Total of both stores, in bytes, which formatSize turns into display text.
            size += CacheManager.getInstance(getActivity()).size();
            size += CacheUtils.totalSize();
            return size;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            String text = AppUtils.formatSize(aLong);
            clearCachePref.setSummary(text);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows "calculating" until onPostExecute replaces it with the size.
            clearCachePref.setSummary(R.string.calculating);
        }
    }

    /**
     * Compares the dot-separated parts as numbers, from the left. For example, "1.0.10" is newer
     * than "1.0.4", and "1.0.4" than "0.9.12"; equal versions are not newer. Either argument null
     * gives false.
     */
    public boolean isNewerVersion(String newVersion, String droneVersion) {
        if (newVersion == null || droneVersion == null) {
            return false;
        }
        String[] newParts = newVersion.split("\\.");
        String[] droneParts = droneVersion.split("\\.");
        try {
            // A missing part counts as 0. For example, "1.2" against "1.2.0" compares 1=1, 2=2,
            // 0=0, so the result is false. "2" against "1.9" stops at 2 > 1, so it is true.
            for (int i = 0; i < Math.max(newParts.length, droneParts.length); i++) {
                int a = i < newParts.length ? Integer.parseInt(newParts[i]) : 0;
                int b = i < droneParts.length ? Integer.parseInt(droneParts[i]) : 0;
                // The first unequal part decides, so later parts are never read. For example,
                // "1.10" is newer than "1.9" because 10 > 9 as numbers.
                if (a != b) {
                    return a > b;
                }
            }
        } catch (NumberFormatException e) {
            // A part that is not a number: not known to be newer.
        }
        return false;

    }

    /**
     * Opens the firmware update screen with a "sub_extras" bundle carrying flag 1, currentVersion
     * and newVersionName.
     */
    private void openFirmwareUpdate() {
        Intent intent = new Intent(getActivity(),
                SubSettingsActivity.class);
        intent.putExtra("sub_fragment",
                "firmware_update_fragment");
        Bundle extras = new Bundle();
        extras.putInt("key_update_version_flag", 1);
        extras.putParcelable("key_current_version",
                currentVersion);
        Log.v("test", "20200619-----mElanVersion" + currentVersion);
        extras.putString(
                "key_update_new_version_name",
                newVersionName);
        Log.v("test", "20200619----- mGetNewVersionName" + newVersionName);
        intent.putExtra("sub_extras", extras);
        startActivity(intent);
    }

    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        // Set before the version request, so calibration and formatting are allowed as soon as the
        // link is up.
        droneConnected = true;
        Activity activity = getActivity();
        if (activity != null) {
            // Clears the connect hint that earlier clicks may have added.
            removeHint(getString(R.string.hint_connect_drone));
        }
        // deviceController exists only between onResume and onPause, so it can be null here.
        if (deviceController != null) {
            deviceController.getVersion(SettingsFragment.this);
        }

    }

    @Override
    protected void onConnectionLost() {
        super.onConnectionLost();
        droneConnected = false;
        // Reset here so a stale result from an earlier connection cannot open the update screen.
        hasNewerVersion = false;
    }

    @Override
    protected void onConnectionChanged() {
        super.onConnectionChanged();
        // A changed connection is handled as a new one: the flag is set, the hint cleared and the
        // version requested again.
        onConnectionEstablished();
    }

    private void showHint(String text) {
        Activity activity = getActivity();
        // Hints reach the user only when the host is MainActivity; in any other host they are
        // dropped.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).addEvent(text);
        }
    }

    private void removeHint(String text) {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).removeEvent(text);
        }
    }

    @Override
    public void onCommandResult(int cmd, int code, Object extra) {
        // Only command 8, the version reply, is used here, and its extra must be a String.
        if (cmd != 8) {
            return;
        }
        droneVersion = (String) extra;

        newVersionName = UpgradeManager.getInstance()
                .findMatchingVersion(getActivity(), droneVersion, true);

        // For example, drone "1.0.4" and match "1.0.10" give true, and the firmware check will
        // open the update screen.
        hasNewerVersion = isNewerVersion(newVersionName, droneVersion);

        synchronized (updateLock) {
            // Wakes the firmware check thread if it is waiting; with no waiter, this has no
            // effect.
            updateLock.notifyAll();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 1, sent by the gyro calibration screen, switches MainActivity to its device list.
        if (resultCode == 1) {
            Log.v("test", "20200710------resultCode=" + resultCode);
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showDevices();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // release() runs before the reference is dropped. onResume obtains a new one.
        if (deviceController != null) {
            deviceController.release();
            deviceController = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new controller on each resume, from the current device model, made ready with init
        // before any use.
        deviceController = DeviceModel.fromContext(getActivity())
                .getCameraController();
        deviceController.init(getActivity());

        // Refreshes the cache summary, since files may have changed while the screen was away.
        new CacheSizeTask().execute();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Divider is one density-independent pixel high, converted to pixels for this display.
        setDivider(getResources().getDrawable(R.drawable.pref_list_divider));
        setDividerHeight(DisplayUtils.dpToPx(getActivity(), 1.0F));
    }
}
