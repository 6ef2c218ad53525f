/*
 * Runs one firmware upgrade screen: the new version name comes from the fragment arguments, and
 * each resume asks the camera controller for its mode, storage and version. The answers arrive in
 * onCommandResult and fill updateState, sdFreeSpace and droneVersion. pollTask checks once a
 * second until the state is 2 and the free space is known, then gets the UpgradeManager and
 * enables the button. A click checks the battery flag, kept current by telemetry flight status,
 * and the free space before it starts the upgrade. UpgradeListener callbacks switch between the
 * progress bar and the button, and the final dialogs finish the activity. The host activity can
 * poll isBusy while the upgrade runs.
 */
package com.melnovio.airduo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnovio.aeeduo.R;
import com.melnovio.util.AppLog;
import com.dalrorio.camera.CameraClient;
import com.dalrorio.camera.CameraFactory.CameraController;
import com.dalrorio.camera.CameraProtocol;
import com.dalrorio.upgrade.UpgradeManager;
import com.dalrorio.device.DeviceModel;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;
import com.dalrorio.update.WifiUpdateProcess;

public class FirmwareUpdateFragment extends Fragment implements View.OnClickListener, BusyRegistry.Busy, UpgradeManager.UpgradeListener, CameraProtocol.Command, Telemetry.TelemetryListener {
	private static String TAG = FirmwareUpdateFragment.class.getSimpleName();

	private DeviceModel deviceModel;

	private TextView versionView;

	private WifiUpdateProcess updateProcess = null;

	private int updateVersionFlag = 0;
	private String newVersionName = null;
	private CameraClient.FileInfo currentVersion;
	private String droneVersion = null;

	private CameraController updateController;
	private UpgradeManager firmwareUploader;
	private Button updateButton;
	/**
	 * Set from the warning level of every telemetry flight status, so it follows the latest
	 * reading. checkUpdateAllowed reads it first.
	 */
	private boolean lowBattery = false;
	/**
	 * -1 means no usable storage reply yet. pollTask waits for any other value, and
	 * checkUpdateAllowed refuses anything below 10, -1 included.
	 */
	private long sdFreeSpace = -1L;
	private ProgressBar progressBar;
	private Telemetry telemetry;

	/**
	 * Stays -1 until command 6 or 34 reports exactly 2, which is the only value ever stored here.
	 */
	private int updateState = -1;
	private BusyRegistry.BusyObserver host;
	private Handler handler = new Handler();
	// polls once a second until the camera is ready and the sd card info has arrived
	private Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// firmwareUploader is assigned only here, and the button, disabled in bindViews, is
			// enabled only here, so onClick cannot reach startUpgrade before the uploader exists.
			if(updateState == 2 && sdFreeSpace != -1) {
				firmwareUploader = UpgradeManager.getInstance();
				firmwareUploader.setUpgradeListener(FirmwareUpdateFragment.this);

				updateButton.setText(R.string.upd_version);
				updateButton.setEnabled(true);
			} else {
				// Reposts itself until both conditions hold; onPause removes the pending post.
				handler.postDelayed(pollTask, 1000);
			}
		}
	};

	@Override
	public void onCommandResult(int cmd, int code, Object extra) {
		switch (cmd) {
			case 6:
				if (code == 100 && (extra instanceof Integer)) {
					int state = (int) extra;
					// A mode other than 2 returns early and leaves updateState unchanged.
					if (state != 2) return;
					updateState = state;
				}
				break;
			case 34:
				if (code == 100 && (extra instanceof Integer)) {
					int quality = (int) extra;
					// When the quality is not 2, the controller is asked for 2 and updateState
					// stays as it is. It changes only when a later 34 result reports 2.
					if (quality != 2) {
						if (updateController != null) {
							updateController.setQuality(this, 2);
						}
						break;
					}
					updateState = quality;
				}
				break;
			case 9:
				if(code == 100) {
					if (extra != null) {
						try {
							long freeSpace;
							// Free space arrives either as a Long or as a TimeRange whose endTime
							// carries it. For example, a TimeRange with endTime 512 stores 512,
							// while a String resets the field to -1 and returns.
							if (extra instanceof Long) {
								freeSpace = (Long) extra;
							} else if(extra instanceof CameraClient.TimeRange ) {
								freeSpace = ((CameraClient.TimeRange)extra).endTime;
							} else {
								sdFreeSpace = -1L;
								Log.e(TAG, "extra_info is not Long");
								return;
							}
							sdFreeSpace = freeSpace;
						} catch (NumberFormatException e) {
							sdFreeSpace = -1L;
							Log.e(TAG, " get sd free space error: " + e.getMessage());
						}
					} else {
						sdFreeSpace = -1L;
					}
				}
				break;
			case 8:
				this.droneVersion = (String)extra;
				AppLog.debug("test", "20200619----result_code"+droneVersion);
				break;
			default:
				break;
		}
	}

	private void bindViews(View rootView) {
		versionView = (TextView) rootView.findViewById(R.id.upd_version_info);
		versionView.setText(String.format("%s %s", getString(R.string.upd_name_united_fw), newVersionName));

		updateButton = (Button)rootView.findViewById(R.id.upd_btn);
		updateButton.setOnClickListener(this);
		// Stays disabled until pollTask sees state 2 and known free space.
		updateButton.setEnabled(false);
		progressBar = (ProgressBar)rootView.findViewById(R.id.update_progressbar);
	}

	private void showDialog(String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setMessage(message);
		builder.setIcon(null);
		builder.setPositiveButton(android.R.string.ok, listener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Checks low battery before storage. On either failure it shows a dialog whose OK finishes the
	 * activity and returns false. Example: sdFreeSpace 5 with good battery shows the no-SD-card
	 * hint.
	 */
	private boolean checkUpdateAllowed() {
		String message;
		DialogInterface.OnClickListener listener;
		if (lowBattery) {
			message = getString(R.string.upd_low_battery_warning);
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			};
		} else if (sdFreeSpace < 10) {
			message = getString(R.string.hint_no_sdcard_no_update);
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			};
		} else {
			return true;
		}

		showDialog(message, listener);
		return false;
	}

	@Override
	public void onUploadFailed() {
		if (versionView != null) {
			versionView.setText(R.string.upd_upload_failed);
		}
		// Only acts if progress was shown. It brings the button back disabled, so the only way
		// forward is the exit dialog.
		if (progressBar.getVisibility() != View.GONE) {
			progressBar.setVisibility(View.GONE);
			updateButton.setVisibility(View.VISIBLE);
			updateButton.setEnabled(false);
		}
		showDialog(getString(R.string.upd_upload_exit_hint), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
			}
		});
	}

	@Override
	public void onTelemetryEvent(int eventId) {
		if (eventId == Telemetry.MSG_UPDATE_RESULT) {
			if (updateProcess != null && updateProcess.isUpdating()) {
				Log.d(TAG, "updateResult = " +telemetry.getmUpdateResult());
				// An update result of -1 is skipped. Any other value is passed to stopUpdate and
				// then reset, so it is consumed once.
				if(telemetry.getmUpdateResult() != -1) {
					updateProcess.stopUpdate(telemetry.getmUpdateResult());
					telemetry.resetmUpdateResult();
				}
			}
		} else if ( eventId == Telemetry.MSG_FLIGHT_STATUS) {
			FlightStatus st = telemetry.getFlightStatus();
			boolean isFlying = st.flight != 0;
			// Flight is any nonzero flight value. Only warn level 2 counts as low battery, and
			// levels 0 or 1 clear the flag.
			int warnLevel = deviceModel.getWarnLevel(st.battery, isFlying, st.batt_cap);
			lowBattery  = warnLevel == 2;
		}
	}

	@Override
	public void onUpgradeSuccess() {
		if (versionView != null) {
			versionView.setText(R.string.upd_finish);
		}
		// Unlike the failure callbacks, the button is not made visible again after success.
		if (progressBar.getVisibility() != View.GONE) {
			progressBar.setVisibility(View.GONE);
			updateButton.setEnabled(false);
		}
		showDialog(getString(R.string.upd_exit_hint), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
			}
		});
	}

	@Override
	public void onUploadProgress(int progress) {
		if (versionView != null) {
			// Shows the uploading label followed by the percent, e.g. progress 42 gives the label
			// then "42%".
			versionView.setText(String.format("%s %d%%", getString(R.string.upd_uploading), progress));
		}
		// The first progress callback swaps the button for the progress bar; later ones only
		// update the text.
		if (progressBar.getVisibility() == View.GONE) {
			progressBar.setVisibility(View.VISIBLE);
			updateButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onUpgradeFailed() {
		if (versionView != null) {
			versionView.setText(R.string.upd_fw_failed);
		}
		if (progressBar.getVisibility() != View.GONE) {
			progressBar.setVisibility(View.GONE);
			updateButton.setVisibility(View.VISIBLE);
			updateButton.setEnabled(false);
		}
		showDialog(getString(R.string.upd_failed_exit_hint), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
			}
		});
	}

	@Override
	public void onUpgradeProgress(int percentage) {
		if (versionView != null) {
			versionView.setText(R.string.upd_fw_waiting);
		}
		if (progressBar.getVisibility() == View.GONE) {
			progressBar.setVisibility(View.VISIBLE);
			updateButton.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isBusy() {
		// False until pollTask has fetched the uploader, then true only while it reports an
		// upgrade in progress.
		return firmwareUploader != null && firmwareUploader.isUpgrading();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registration happens only when the activity implements BusyObserver; onDetach
		// unregisters and clears host.
		if (activity instanceof BusyRegistry.BusyObserver) {
			host = (BusyRegistry.BusyObserver) activity;
			host.register(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(updateButton)) {
			// Disabled before the checks, so a refused check or a null version name leaves it
			// disabled.
			updateButton.setEnabled(false);
			if (checkUpdateAllowed() && newVersionName != null) {
				firmwareUploader.startUpgrade(getActivity(), newVersionName);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_firmware_update, container, false);
		// Without arguments newVersionName stays null, and onClick then never starts an upgrade.
		if (getArguments() != null) {
			updateVersionFlag = getArguments().getInt("key_update_version_flag");
			currentVersion = getArguments().getParcelable("key_current_version");
			newVersionName = getArguments().getString("key_update_new_version_name");
		}
		bindViews(rootView);

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (host != null) {
			host.unregister(this);
			host = null;
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		// Releases the controller, stops polling and drops the telemetry callback. updateState and
		// sdFreeSpace keep their values across a pause.
		if (updateController != null) {
			updateController.release();
			updateController = null;
		}
		handler.removeCallbacks(pollTask);
		telemetry.removeTelemetryCallback(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Everything is rebuilt on each resume. The telemetry callback and the three camera
		// queries come before pollTask, whose first run happens on the handler right after this
		// method returns.
		deviceModel = DeviceModel.fromContext(getActivity());
		telemetry = Telemetry.createInstance();
		telemetry.addTelemetryCallback(this);
		updateController = deviceModel.getCameraController();
		updateController.init(getActivity());
		updateController.getMode(this);
		updateController.getStorage(this);
		updateController.getVersion(this);

		handler.post(pollTask);
	}
}
