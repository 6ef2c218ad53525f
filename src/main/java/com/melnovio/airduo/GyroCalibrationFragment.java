/*
 * Runs a gyro calibration and shows its progress. When the connection is established, a camera
 * controller is chosen from the device model for the current Wi-Fi SSID and the button is enabled.
 * A click checks that the drone is connected and that the last reported error id is not 1 or 2,
 * then disables the button and sends downloadFile("0,0"); the command 28 result re-enables it.
 * Telemetry flight status supplies acc and error_id, which are handed to the UI thread. acc from 1
 * to 99 drives a horizontal progress dialog, and 100 closes it and shows the result. Telemetry is
 * started on resume and destroyed on pause.
 */
package com.melnovio.airduo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melnovio.aeeduo.R;
import com.melnovio.util.AppLog;
import com.melnovio.util.AppUtils;
import com.dalrorio.camera.CameraFactory.CameraController;
import com.dalrorio.camera.CameraProtocol;
import com.dalrorio.device.DeviceModel;
import com.dalrorio.network.AEElink;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;

public class GyroCalibrationFragment extends ConnectionFragment implements View.OnClickListener, CameraProtocol.Command, Telemetry.TelemetryListener  {
	private Button calibrateButton;
	private ProgressDialog progressDialog;
	private CameraController calibrationController;
	private Telemetry telemetry;

	private AEElink elink;
	/**
	 * Updated by every flight status. onClick refuses to start while it is 1 or 2, and an error id
	 * of 5 at completion counts as failure.
	 */
	private int lastErrorId = 0;
	private int calibrationStep;

	AirSelfie2Application app;

	private void showResultDialog(boolean isSuccess) {
		// Returns with no dialog once the fragment is detached.
		if (getActivity() == null) return;

		int messageId = isSuccess
				? R.string.gyro_calibration_completed : R.string.gyro_calibration_failed;
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.pref_gyro_calibration)
				.setMessage(messageId)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (getActivity() != null) {
							// Only a success resets the app calibration state to 0 and sets result
							// 1 on the activity before it finishes; a failure just finishes it.
							if (isSuccess) {
								app.setCalibrationState(0);
								getActivity().setResult(1);
							}
							getActivity().finish();
						}
					}
        }).create();

		dialog.show();
	}

	private void startTelemetry() {
		telemetry.start();
		// The callback is set after start, so telemetry events reach onTelemetryEvent only once
		// telemetry is running.
		telemetry.setmTelemetryReceiveCallback(this);
	}

	private void stopTelemetry() {
		if (telemetry != null) {
			telemetry.removeTelemetryCallback(this);
			telemetry.destroy();
		}
	}

	@Override
	protected void onConnectionEstablished() {
		// Returns before the base class is told about the connection when there is no activity to
		// read Wi-Fi info from.
		if (getActivity() == null) return;
		super.onConnectionEstablished();
		String ssid = AppUtils.getWifiInfo(getActivity()).getSSID();

		// Picks the device model from the connected SSID rather than from the activity.
		calibrationController = DeviceModel.fromSsid(ssid).getCameraController();
		calibrationController.init(getActivity());
		calibrateButton.setEnabled(true);
		elink.SetMsgEnable(10, 50);
	}

	@Override
	public void onTelemetryEvent(int eventId) {
		if (eventId == Telemetry.MSG_FLIGHT_STATUS) {
			// Arrives on Telemetry's receive thread: the status is read here and the dialogs are
			// built on the UI thread, as DeviceFragment does with its telemetry events.
			FlightStatus st = telemetry.getFlightStatus();
			// The fields are copied to finals first, so the posted runnable sees this status even
			// if a newer one arrives before it runs.
			final int acc = st.acc;
			final int errorId = st.error_id;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showCalibrationStatus(acc, errorId);
				}
			});
		}
	}

	private void showCalibrationStatus(int acc, int errorId) {
		lastErrorId = errorId;
		if (acc == 100) {
			// Example: acc 100 with errorId 5 gives the failure dialog, and errorId 0 gives
			// success. No result dialog appears unless a progress dialog is open, so a 100 without
			// earlier progress shows nothing.
			boolean isSuccessful = lastErrorId != 5;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				showResultDialog(isSuccessful);
			}
		} else if (acc > 0) {
			if (calibrationStep == 0) {
				calibrationStep = 1;
			}
			if (progressDialog == null) {
				// Not cancelable, so the user cannot dismiss it before the result arrives. A
				// horizontal bar, as a spinner shows no progress.
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setTitle(R.string.str_wait);
				progressDialog.setMessage(getString(R.string.gyro_calibration_processing));
				progressDialog.setCancelable(false);
				progressDialog.setMax(100);
				progressDialog.show();
				// The first positive reading only opens the dialog at 0; later readings set the
				// bar to acc.
				progressDialog.setProgress(0);

			} else {
				progressDialog.setProgress(acc);
			}
		}
	}

	@Override
	public void onCommandResult(int cmd, int code, Object extra) {
		if (getActivity() == null) return;
		switch (cmd) {
			case 28:
				calibrateButton.setEnabled(true);
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(calibrateButton)) {
			if (!AppUtils.isDroneConnected(getActivity())) {
				AppUtils.showToast(getActivity(), getResources().getString(R.string.hint_connect_drone));
			} else if (lastErrorId == 1 || lastErrorId == 2) {
				AppUtils.showToast(getActivity(), getResources().getString(R.string.gyro_calibration_failed));
			} else {
				calibrateButton.setEnabled(false);
				// The button stays disabled until onCommandResult gets command 28.
				calibrationController.downloadFile("0,0",this);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_gyro_calibration, container, false);

		calibrateButton = (Button) rootView.findViewById(R.id.connect_button);
		calibrateButton.setOnClickListener(this);
		calibrateButton.setEnabled(false);

		// The telemetry instance is created once here; onResume starts it and onPause destroys it.
		telemetry = Telemetry.createInstance();
		elink = AEElink.getInstance();
		elink.SetCalibationRequest(20);

		// Needed by the success path of the result dialog to reset the calibration state.
		app = (AirSelfie2Application)getActivity().getApplication();
		AppLog.debug("test", "200200709---------app="+app.appState);

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (calibrationController != null) {
			calibrationController.release();
			calibrationController = null;
		}
		stopTelemetry();
	}

	@Override
	public void onResume() {
		super.onResume();
		startTelemetry();
	}
}
