/*
 * Lets the user start a compass calibration and shows its progress and result. onCreateView makes
 * the views and a Telemetry instance, onResume starts it and registers this fragment, and onPause
 * unregisters it and destroys it. The button is enabled only while connected and no calibration is
 * running. onClick sends the request, and telemetry status events drive the rest until acc reaches
 * 100.
 */
package com.melnovio.airduo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melnovio.aeeduo.R;
import com.dalrorio.network.AEElink;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;

/**
 * Runs the compass calibration. The button works while connected; progress and the result come
 * like the gyro calibration's, from FlightStatus.acc in telemetry event 20 (100 finished,
 * error_id 5 failed).
 */
public class MagCalibrationFragment extends ConnectionFragment implements View.OnClickListener, Telemetry.TelemetryListener {
	private Button calibrateButton;
	private TextView messageView;
	private Telemetry telemetry;
	private boolean calibrating;

	@Override
	protected void onConnectionEstablished() {
		super.onConnectionEstablished();
		// While a calibration runs, a reconnection leaves the button disabled until its result
		// arrives.
		calibrateButton.setEnabled(!calibrating);
	}

	@Override
	protected void onConnectionLost() {
		super.onConnectionLost();
		calibrateButton.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		calibrateButton.setEnabled(false);
		calibrating = true;
		messageView.setText(R.string.mag_calibration_processing);
		// From here calibrating stays true until a status event reports 100, so later status
		// events are read only after this request.
		AEElink.getInstance().calibationRequest(Telemetry.MSG_MAG_ID, 1);
	}

	@Override
	public void onTelemetryEvent(int eventId) {
		// Telemetry arrives on its UDP thread; the views change on the UI thread.
		if (eventId != Telemetry.MSG_FLIGHT_STATUS || !calibrating || getActivity() == null) return;
		FlightStatus st = telemetry.getFlightStatus();
		// Copied into finals on the telemetry thread, so the UI runnable uses the values from this
		// event, not later ones.
		final int acc = st.acc;
		final boolean failed = st.error_id == 5;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked again because an earlier queued runnable may already have finished the
				// calibration; two events both at 100 then show the result only once.
				if (!calibrating) return;
				if (acc == 100) {
					calibrating = false;
					messageView.setText(failed ? R.string.mag_calibration_failed : R.string.mag_calibration_completed);
					// Uses the inherited connection flag, so the button stays disabled if the link
					// dropped during calibration.
					calibrateButton.setEnabled(connected);
				} else if (acc > 0) {
					// Progress of 0 leaves the text unchanged; for example, 45 shows the
					// processing text followed by "45%".
					messageView.setText(getString(R.string.mag_calibration_processing) + " " + acc + "%");
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_mag_calibration, container, false);
		calibrateButton = (Button) rootView.findViewById(R.id.connect_button);
		calibrateButton.setOnClickListener(this);
		// Disabled until the connection callback reports a link.
		calibrateButton.setEnabled(false);
		messageView = (TextView) rootView.findViewById(R.id.message);
		// A new Telemetry is created each time the view is created, then started and destroyed by
		// resume and pause.
		telemetry = Telemetry.createInstance();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Started before this fragment registers, and in onPause unregistered before it is
		// destroyed.
		telemetry.start();
		telemetry.addTelemetryCallback(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		telemetry.removeTelemetryCallback(this);
		telemetry.destroy();
	}
}
