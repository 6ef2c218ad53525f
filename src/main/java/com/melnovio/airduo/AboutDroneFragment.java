/*
 * Shows the connected drone's serial number, firmware version and storage space, plus the app's
 * version. Once the base fragment reports a connection, a camera controller chosen from the
 * current Wi-Fi SSID is initialised and asked for three values. Each answer comes back through
 * onCommandResult and is written into one of the text views that onCreateView bound. The
 * controller lives from connection until onPause, which releases it.
 */
package com.melnovio.airduo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnovio.aeeduo.R;
import com.melnovio.util.AppUtils;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraProtocol;
import com.dalrorio.camera.CameraClient.TimeRange;
import com.dalrorio.device.DeviceModel;

public class AboutDroneFragment extends ConnectionFragment implements CameraProtocol.Command {
    private TextView firmwareVersionView;
    private TextView appVersionView;
    private TextView nameView;
    private TextView storageView;
    private TextView snView;

    /**
     * Set on each connection and released and cleared in onPause, so requests only go out while it
     * is non-null and initialised.
     */
    private CameraFactory.CameraController deviceController;

    private void showUnknownStorage() {
        storageView.setText(R.string.about_drone_storage_unknown);
    }

    @Override
    protected void onConnectionEstablished() {
        // The SSID lookup below needs an attached activity, so a detached fragment returns before
        // even the base hook runs.
        if (getActivity() == null)
            return;

        super.onConnectionEstablished();

        // init must run before the three requests. Each request reports back asynchronously
        // through onCommandResult on this fragment.
        deviceController = DeviceModel.fromSsid(AppUtils.getWifiInfo(getActivity()).getSSID()).getCameraController();
        deviceController.init(getActivity());
        deviceController.getVersion(this);
        deviceController.getSerialNumber(this);
        deviceController.getStorage(this);
    }

    @Override
    public void onCommandResult(int type, int code, Object extra_info) {
        // 17: serial number, 8: firmware version, 9: storage free space; 100 means success
        if (type == 17) {
            // The "unknown" storage string also serves as the placeholder for a missing serial
            // number.
            String undefined = getResources().getString(R.string.about_drone_storage_unknown);
            if (code == 100) {
                if (extra_info instanceof String) {
                    snView.setText((String) extra_info);
                } else {
                    Log.e("AboutDroneFragment", "extra is not String");
                    snView.setText(undefined);
                }
            } else {
                snView.setText(undefined);
            }
        } else {
            switch (type) {
                case 8:
                    firmwareVersionView.setText((String) extra_info);
                    break;

                case 9:
                    if (code == 100) {
                        // A successful reply with no payload returns early and leaves the storage
                        // text as it was, rather than showing "unknown".
                        if (extra_info == null)
                            return;
                        try {
                            long storage;
                            // The payload may be a Long size or a TimeRange. Only the free space (endTime) is
                            // shown from a TimeRange.
                            if (extra_info instanceof Long) {
                                storage = (Long) extra_info;
                                storageView.setText(AppUtils.formatSize(storage));
                            }
                            else if (extra_info instanceof TimeRange) {
                                // For a TimeRange payload, endTime holds the free space. For
                                // example, a range with endTime 1048576 is formatted by
                                // AppUtils.formatSize just like a Long of 1048576.
                                storage = ((TimeRange) extra_info).endTime;
                                long total = ((TimeRange) extra_info).startTime;
                                storageView.setText(AppUtils.formatSize(storage));
                            } else {
                                Log.e("AboutDroneFragment", " extra_info is not Long");
                                showUnknownStorage();
                                return;
                            }
                            return;
                        } catch (NumberFormatException e) {
                            Log.e("AboutDroneFragment", " get sd free space error. -->" + e.getMessage());
                        }
                    }
                    // Reached when the code is not 100 or the try block threw, so any failed
                    // storage reply shows the unknown text.
                    showUnknownStorage();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about_drone, container, false);

        firmwareVersionView = (TextView) rootView.findViewById(R.id.firmware_version_value);
        appVersionView = (TextView) rootView.findViewById(R.id.app_version_value);
        nameView = (TextView) rootView.findViewById(R.id.name_value);
        storageView = (TextView) rootView.findViewById(R.id.storage_value);
        snView = (TextView) rootView.findViewById(R.id.sn_value);

        // The app version is local and is filled in at once, without waiting for a connection.
        appVersionView.setText(AppUtils.getVersionName(getActivity()));

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check makes a pause before any connection, or a second pause, do nothing.
        if (deviceController != null) {
            deviceController.release();
            deviceController = null;
        }
    }
}
