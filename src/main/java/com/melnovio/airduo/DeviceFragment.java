/*
 * Drives the device tab: it shows the connection status and the last Wi-Fi name, opens Wi-Fi
 * settings and help dialogs, and launches the flying modes, firmware update and calibration
 * screens. The inherited connection hooks do most of the work. onConnectionEstablished creates the
 * telemetry, control-data and camera helpers, saves mode and SSID in AppSettings, switches to the
 * connected layout and may show a calibration warning. onConnectionLost releases the helpers, arms
 * that warning and restores the disconnected layout. Flight-status events from telemetry enable or
 * disable the mode and find-drone buttons. onPause releases the helpers while the link stays up,
 * onResume rebuilds telemetry and control data, and every hook relies on views, settings and app
 * assigned in onCreateView.
 */
package com.melnovio.airduo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;
import com.melnovio.util.AppUtils;
import com.melnovio.widget.TipDialogFragment;
import com.dalrorio.camera.CameraFactory.CameraController;
import com.dalrorio.camera.CameraProtocol;
import com.dalrorio.device.DeviceModel;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;
import com.dalrorio.remote.SendControlData;

/**
 * fragment for device tab
 *
 */
@SuppressLint("InflateParams")
public class DeviceFragment extends ConnectionFragment implements View.OnClickListener, CameraProtocol.Command, Telemetry.TelemetryListener {

    /**
     * Counts logo taps toward the developer-mode toggle; cleared by tapResetTask, by a toggle and
     * in onResume.
     */
    private int tapCount;
    private int firstFlightCheck = 0;
    private Handler tapResetHandler = new Handler();
    /**
     * The three helpers are created in onConnectionEstablished (telemetry and control data also in
     * onResume) and are released and nulled in onConnectionLost and onPause.
     */
    private CameraController deviceController;
    private Telemetry telemetry;
    private SendControlData controlData;
    private Runnable tapResetTask = new Runnable() {
        @Override
        public void run() {
            tapCount = 0;
        }
    };


    private TextView connStatusText;
    private TextView connWifiText;
    private TextView howToConnectText;
    private TextView updateButton;
    private TextView infoText;
    private TextView calibrationText;
    private Button connectDeviceButton;
    private Button easyModeButton;
    private Button mediumModeButton;
    private Button expertModeButton;
    private View disconnectedContainer;
    private View connectedContainer;
    private View statusContainer;
    private View updateContainer;
    private ImageButton findDroneButton;

    private ImageView smallLogo;
    private ImageView droneImage;

    private String updateVersionName = null;
    /**
     * Starts true; when true, onConnectionEstablished calls resetDeviceState and the update button
     * opens firmware update.
     */
    private boolean updateAvailable = true;
    private String wifiName = null;
    /**
     * Tracks the link for the warning dialog's OK action and the calibration text; set by the
     * established and lost hooks.
     */
    private boolean deviceConnected = false;
    private AppSettings settings;
    /**
     * Holds the warning state: onConnectionLost sets it to 1, which shows the warning on the next
     * connection, and 0 suppresses it.
     */
    AirSelfie2Application app;
    /**
     * Each dialog field is set when its dialog is built and cleared by that dialog's own buttons.
     */
    Dialog howToConnectDialog = null;
    Dialog warningDialog = null;

    /**
     * show dialog "How to connect"
     */
    private void showHowToConnectDialog()
    {
        // Without an activity there is no inflater or dialog context, so nothing is shown.
        if (getActivity() == null)
            return;
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_how_to_connect, null);

        ImageView image = (ImageView)layout.findViewById(R.id.wifi_animation);

        ImageButton btnback = (ImageButton)layout.findViewById(R.id.ivback);

        btnback.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Clearing the field after dismiss lets the next call build a fresh dialog.
                howToConnectDialog.dismiss();
                howToConnectDialog = null;
            }
        });

        Button button = (Button) layout.findViewById(R.id.connect_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                howToConnectDialog.dismiss();
                howToConnectDialog = null;
                // The connect button closes the dialog before opening Wi-Fi settings.
                openWifiSettings();
            }
        });

        howToConnectDialog = new Dialog(getActivity(), R.style.FullscreenTheme);

        howToConnectDialog.setContentView(layout);

        howToConnectDialog.setCanceledOnTouchOutside(true);

        howToConnectDialog.show();

    }
    private void showWarningDialog()
    {
        if (getActivity() == null)
            return;
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_warning, null);

        warningDialog = new Dialog(getActivity(), R.style.transparent_dialog);
        warningDialog.setContentView(layout);
        warningDialog.setCanceledOnTouchOutside(true);

        TextView cancelText = (TextView)layout.findViewById(R.id.tv_cancel);
        TextView okText = (TextView)layout.findViewById(R.id.tv_ok);

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sets the warning state to 0, so the warning is not shown again until
                // onConnectionLost sets it back to 1.
                app.setWarningState(0);
                warningDialog.dismiss();
                warningDialog = null;
            }
        });
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningDialog.dismiss();
                warningDialog = null;
                // OK clears the state and opens gyro calibration only while still connected;
                // otherwise the state stays 1 and the warning returns on the next connection.
                if (deviceConnected) {
                    app.setWarningState(0);
                    Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
                    intent.putExtra("sub_fragment", "gyro_calibration_fragment");
                    intent.putExtra("sub_from", 1);
                    startActivity(intent);
                }
            }
        });

        if (warningDialog != null) {
            warningDialog.show();
        }
    }
    /**
     * open wifi settings
     */
    private void openWifiSettings()
    {
        if (getActivity() != null) {
            Intent intent = new Intent();
            // Standard Wi-Fi picker action, launched only while the fragment is attached to an
            // activity.
            intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
            startActivity(intent);
        }
    }

    private void resetDeviceState()
    {
        // Clears the stored version and requests it again from the camera controller, with this
        // fragment receiving the result as the CameraProtocol.Command callback.
        updateVersionName = null;
        // The find-drone button stays visible only in debug mode; a null settings object also
        // hides it.
        if (settings == null || !settings.isDebugMode())
            findDroneButton.setVisibility(View.INVISIBLE);
        if (deviceController != null) {
            deviceController.getVersion(this);
        }
    }

    /**
     * open firmware update activity
     */
    private void openFirmwareUpdate()
    {
        Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
        intent.putExtra("sub_fragment", "firmware_update_fragment");
        Bundle bundle = new Bundle();
        // updateVersionName may still be null here, because resetDeviceState clears it.
        bundle.putString("key_update_new_version_name", updateVersionName);
        intent.putExtra("sub_extras", bundle);

        startActivity(intent);
    }

    public DeviceFragment()
    {
        // Lets the fragment take part in the host activity's options menu.
        setHasOptionsMenu(true);
    }

    /**
     * show find my drone dialog
     */
    private void showFindMyDroneDialog()
    {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.find_my_drone_dialog, null);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();

        ImageButton positiveButton = (ImageButton) dialogView.findViewById(R.id.positive);
        ImageButton negativeButton = (ImageButton) dialogView.findViewById(R.id.negative);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Control mode 32 is sent only while connected; otherwise a toast asks the user to
                // connect. The dialog closes either way.
                if (connected) {
                    controlData.setControlMode(32);
                } else {
                    AppUtils.showToast(getActivity(), R.string.hint_connect_drone);
                }
                dialog.dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });

        // The window background is made transparent so only the inflated layout shows; the dialog
        // is not cancelable, so only its two buttons close it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCancelable(false);
        dialog.show();
        android.view.Display display = getActivity().getWindowManager().getDefaultDisplay();
        android.view.WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        // The width is two thirds of the display width (for example, 1080 px gives 720) and the
        // height wraps the content; these attributes are applied after show.
        attributes.width = display.getWidth()*2/3;
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(attributes);
    }

    @Override
    protected void onConnectionEstablished() {
        // super sets connected to true before anything else; with no activity the rest is skipped,
        // since DeviceModel needs a context.
        super.onConnectionEstablished();
        if (getActivity() == null)
            return;

        // Each helper is built only when null, so a repeat call from onConnectionChanged reuses
        // the ones already running.
        if (telemetry == null) {
            telemetry = Telemetry.createInstance();
            telemetry.start();
            telemetry.setmTelemetryReceiveCallback(this);

        }

        if (controlData == null){
            DeviceModel deviceModel = DeviceModel.fromContext(getActivity());
            controlData = deviceModel.getControlData();
            controlData.initialize("app=AirDuo");
        }
        if(deviceController == null){
            DeviceModel deviceModel = DeviceModel.fromContext(getActivity());
            deviceController = deviceModel.getCameraController();
            deviceController.init(getActivity());
        }

        // Refreshes the firmware version and the find-drone visibility on every connection while
        // an update is flagged.
        if (updateAvailable) {
            resetDeviceState();
        }

        findDroneButton.setEnabled(true);
        disconnectedContainer.setVisibility(View.GONE);
        connectedContainer.setVisibility(View.VISIBLE);
        connStatusText.setText(R.string.device_connected);
        deviceConnected = true;
        connStatusText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                getResources().getDrawable(
                        R.drawable.device_connected_icon
                ),
                null, null, null);

        // Mode and SSID are saved so the disconnected view can later show the last Wi-Fi name.
        settings.setMode(DeviceModel.fromContext(getActivity()).getMode());
        settings.setLastWifiName(DeviceModel.fromContext(getActivity()).getSsid());
        int mode = DeviceModel.fromContext(getActivity()).getMode();

        // Dropping any open warning dialog first means only one warning dialog is ever held when
        // the state check below asks for a new one.
        if(warningDialog != null){
            warningDialog.dismiss();
            warningDialog = null;
        }

        // State 1 is set by onConnectionLost, so a reconnect shows the warning unless Cancel or OK
        // cleared it.
        if (app.getWarningState()==1) {
            showWarningDialog();
        }

        DeviceModel.ModelInfo modelInfo = DeviceModel.findModelInfo(getActivity());
        // Without model info, the drone image keeps whatever it showed before.
        if (modelInfo != null) {
            droneImage.setImageResource(modelInfo.imageRes);
        }
        statusContainer.setVisibility(View.VISIBLE);
        updateContainer.setVisibility(View.GONE);
    }

    /**
     * telemetry event
     * @param eventId  telemetry event id
     */
    @Override
    public void onTelemetryEvent(int eventId) {
        // Events that arrive with no activity attached are ignored.
        if (getActivity() == null) return;
        if(eventId == Telemetry.MSG_FLIGHT_STATUS) {
            final FlightStatus fs = telemetry.getFlightStatus();
            int errorId = fs.error_id;
            if (firstFlightCheck == 0)
                firstFlightCheck = 1;
            // controls are disabled while the flight state is 3
            final boolean isFlying = fs.flight == 3;
            // Button updates are posted with runOnUiThread, so they run on the UI thread whichever
            // thread delivers the event.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The four buttons share one state: disabled while flying, enabled again at
                    // any other flight state.
                    findDroneButton.setEnabled(isFlying ? false : true);
                    easyModeButton.setEnabled(isFlying ? false : true);
                    mediumModeButton.setEnabled(isFlying ? false : true);
                    expertModeButton.setEnabled(isFlying ? false : true);
                }
            });
        }

    }

    @Override
    public void onCommandResult(int cmd, final int code, Object extra) {
        // Only command 8 with code 101 is matched; any other result has no effect.
        switch (cmd) {
            case 8:
                switch (code) {
                    case 101:
                        String label = (String)extra;
                        break;
                }
                break;
        }
    }

    @Override
    protected void onServiceReady()
    {
        super.onServiceReady();

        // The connect button, disabled in onCreateView, becomes usable once the service binding is
        // ready.
        connectDeviceButton.setEnabled(true);
    }



    @Override
    protected void onConnectionLost()
    {
        // super clears connected first; the helper release that follows matches the one in
        // onPause.
        super.onConnectionLost();
        if (telemetry != null) {
            telemetry.removeTelemetryCallback(this);
            telemetry.destroy();
            telemetry = null;
        }
        if (controlData != null) {
            controlData.deinit();
            controlData = null;
        }
        if (deviceController != null) {
            deviceController.release();
            deviceController = null;
        }
        // Arms the calibration warning for the next connection.
        app.setWarningState(1);
        infoText.setVisibility(View.GONE);
        calibrationText.setVisibility(View.GONE);
        findDroneButton.setEnabled(false);
        deviceConnected = false;
        disconnectedContainer.setVisibility(View.VISIBLE);
        connectedContainer.setVisibility(View.GONE);
        connStatusText.setText(R.string.device_not_connected);
        connStatusText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                getResources().getDrawable(
                        R.drawable.device_not_connected_icon
                ),
                null, null, null);

        // Falls back to the no-Wi-Fi text when the saved name is null or empty.
        String wifiName = settings.getLastWifiName();
        if (wifiName != null && wifiName.length() > 0) {
            connWifiText.setText(String.format(getString(R.string.last_connected_wifi), wifiName));
        } else {
            connWifiText.setText(R.string.no_connected_wifi);
        }

        statusContainer.setVisibility(View.VISIBLE);
        updateContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onConnectionChanged()
    {
        super.onConnectionChanged();
        // super sets connected, then the full established path runs again: existing helpers are
        // kept, while the views, saved settings, warning dialog and version request are refreshed.
        onConnectionEstablished();
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by comparing the clicked view with each stored field.
        if (v.equals(howToConnectText)) {
            showHowToConnectDialog();
        } else if (v.equals(connectDeviceButton)) {
            openWifiSettings();
        } else if (v.equals(smallLogo)) {
            // repeated taps on the logo, each within 3 s of the last, toggle developer mode
            if (tapCount >= 5) {
                if (settings.isDebugMode()) {
                    settings.setDebugMode(false);
                    AppUtils.showToast(getActivity(), R.string.dev_disabled);
                } else {
                    settings.setDebugMode(true);
                    AppUtils.showToast(getActivity(), R.string.dev_enabled);
                }
                tapCount = 0;
                tapResetHandler.removeCallbacks(tapResetTask);
            } else {
                tapCount++;
                tapResetHandler.removeCallbacks(tapResetTask);
                // Each tap cancels the pending reset and schedules a new one 3000 ms later.
                tapResetHandler.postDelayed(tapResetTask, 3000);
            }
            return;
        } else if (v.equals(easyModeButton)) {
            Intent intent = new Intent (getActivity(), AutoFlyActivity.class);
            // Easy mode opens AutoFlyActivity with single_hand_mode 0; medium mode opens
            // SingleHandRCActivity with 1.
            intent.putExtra("single_hand_mode", 0);
            startActivity(intent);
        } else if (v.equals(mediumModeButton)) {
            // While tip 2 (or tip 4 for expert mode) is still flagged by isTipUnchecked, a
            // TipDialogFragment is shown instead of opening the mode.
            if (settings.isTipUnchecked(2)) {
                TipDialogFragment tip= new TipDialogFragment();
                tip.show(getFragmentManager(), "tip_medium_single_hand");
            } else {
                Intent intent = new Intent(getActivity(), SingleHandRCActivity.class);
                intent.putExtra("single_hand_mode", 1);
                startActivity(intent);
            }
        } else if (v.equals(expertModeButton)) {
            if (settings.isTipUnchecked(4)) {
                TipDialogFragment tip= new TipDialogFragment();
                tip.show(getFragmentManager(), "tip_expert_dual_hand");
            } else {
                Intent intent = new Intent(getActivity(), DualHandsRCActivity.class);
                startActivity(intent);
            }
        } else if (v.equals(findDroneButton)) {
            showFindMyDroneDialog();
        } else if (v.equals(updateButton)) {
            // The update button does nothing unless updateAvailable is true.
            if (updateAvailable) {
                openFirmwareUpdate();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        // settings and app are assigned here and used by the hooks and click handlers, so those
        // depend on the view having been created.
        settings = AppSettings.getInstance(getActivity());
        app = (AirSelfie2Application)getActivity().getApplication();
        smallLogo = (ImageView) view.findViewById(R.id.small_logo);
        smallLogo.setOnClickListener(this);

        findDroneButton = (ImageButton)view.findViewById(R.id.find_my_drone);
        // Disabled until a connection; made visible here only in debug mode, otherwise the
        // layout's own visibility applies.
        findDroneButton.setEnabled(false);
        findDroneButton.setOnClickListener(this);
        if (settings.isDebugMode()) {
            findDroneButton.setVisibility(View.VISIBLE);
        }

        droneImage = (ImageView) view.findViewById(R.id.drone_img);
        disconnectedContainer = view.findViewById(R.id.disconnected_container);
        connectedContainer = view.findViewById(R.id.connected_container);
        connStatusText = (TextView) view.findViewById(R.id.conn_status);
        connWifiText = (TextView) view.findViewById(R.id.conn_wifi);

        // Shows the last saved SSID, or the no-Wi-Fi text when none is saved.
        String wifiName = settings.getLastWifiName();
        if (wifiName != null && wifiName.length() > 0) {
            connWifiText.setText(String.format(getString(R.string.last_connected_wifi), wifiName));
        } else {
            connWifiText.setText(R.string.no_connected_wifi);
        }

        statusContainer = view.findViewById(R.id.conn_status_container);

        updateContainer = view.findViewById(R.id.device_update_container);
        updateButton = (TextView) view.findViewById(R.id.device_update_button);
        updateButton.setOnClickListener(this);
        howToConnectText = (TextView) view.findViewById(R.id.how_to_connect);
        howToConnectText.setOnClickListener(this);
        connectDeviceButton = (Button)view.findViewById(R.id.connect_device);
        // Stays disabled until onServiceReady.
        connectDeviceButton.setEnabled(false);
        connectDeviceButton.setOnClickListener(this);

        easyModeButton = (Button)view.findViewById(R.id.goto_easy_mode);
        easyModeButton.setOnClickListener(this);
        mediumModeButton = (Button)view.findViewById(R.id.goto_medium_mode);
        mediumModeButton.setOnClickListener(this);
        expertModeButton = (Button)view.findViewById(R.id.goto_expert_mode);
        expertModeButton.setOnClickListener(this);
        infoText = (TextView)view.findViewById(R.id.tv_info);
        infoText.setVisibility(View.GONE);
        calibrationText = (TextView)view.findViewById(R.id.tv_calibration);
        calibrationText.setVisibility(View.GONE);
        calibrationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calibration opens only while connected, with sub_from 1, the same as the warning
                // dialog's OK action.
                if (deviceConnected) {
                    Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
                    intent.putExtra("sub_fragment", "gyro_calibration_fragment");
                    intent.putExtra("sub_from", 1);
                    startActivity(intent);
                }
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The helpers are released on pause even though the connection stays up; onResume rebuilds
        // telemetry and control data, and the camera controller comes back on the next established
        // or changed hook.
        if (telemetry != null) {
            telemetry.removeTelemetryCallback(this);
            telemetry.destroy();
            telemetry = null;
        }
        if (controlData != null) {
            controlData.deinit();
            controlData = null;
        }
        if (deviceController != null) {
            deviceController.release();
            deviceController = null;
        }

        // Cancels any pending tap reset.
        tapResetHandler.removeCallbacks(tapResetTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only telemetry and control data are rebuilt here, and only while connected.
        if (connected) {
            if (telemetry == null) {
                telemetry = Telemetry.createInstance();
                telemetry.start();
                telemetry.setmTelemetryReceiveCallback(this);


            }

            if (controlData == null){
                DeviceModel deviceModel = DeviceModel.fromContext(getActivity());
                controlData = deviceModel.getControlData();
                controlData.initialize("app=AirDuo");
            }
        }
        // The count starts fresh because onPause dropped the pending reset.
        tapCount = 0;
    }
}
