/*
 * Formats the camera's SD card through a controller that exists only while the connection reported
 * by ConnectionFragment is up. The button is enabled on connection, and a click starts
 * formatStorage and sets formatting. The result for command 13 restores the button with a success
 * or failure label and icon. While formatting is true, isBusy tells the registered host activity
 * so, and a lost connection does not release the controller.
 */
package com.melnovio.airduo;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melnovio.aeeduo.R;
import com.dalrorio.camera.CameraFactory.CameraController;
import com.dalrorio.camera.CameraProtocol;
import com.dalrorio.device.DeviceModel;

public class FormatSdcardFragment extends ConnectionFragment
		implements View.OnClickListener, BusyRegistry.Busy, CameraProtocol.Command {

	private Button formatButton;
	private CameraController deviceController;
	private BusyRegistry.BusyObserver host;
	/**
	 * True from the click until command 13 answers. It is reset when the view is recreated.
	 */
	private boolean formatting = false;

	@Override
	protected void onConnectionEstablished() {
		super.onConnectionEstablished();

		formatButton.setEnabled(true);
		// A controller kept from an earlier connection is reused rather than created again.
		if (deviceController == null) {
			deviceController = DeviceModel.fromContext(getActivity()).getCameraController();
			deviceController.init(getActivity());
		}
	}

	@Override
	public void onCommandResult(int cmd, int resultCode, Object extra) {
		switch (cmd) {
			case 13:
				// Code 100 shows the completion label and connected icon; any other code shows the
				// failure label and the not-connected icon. Both re-enable the button.
				if (resultCode == 100) {
					formatButton.setText(R.string.format_complete);
					formatButton.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.device_connected_icon, 0, 0, 0);
				} else {
					formatButton.setText(R.string.format_failed);
					formatButton.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.device_not_connected_icon, 0, 0, 0);
				}
				formatButton.setEnabled(true);
				formatting = false;
			default:
				break;
		}
	}

	@Override
	protected void onConnectionLost() {
		super.onConnectionLost();
		// While formatting, the controller is kept so the command 13 result can still arrive. Only
		// an idle screen disables the button and releases it.
		if (!formatting) {
			formatButton.setEnabled(false);
			if (deviceController != null) {
				deviceController.release();
				deviceController = null;
			}
		}
	}

	@Override
	public boolean isBusy() {
		return formatting;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof BusyRegistry.BusyObserver) {
			host = (BusyRegistry.BusyObserver) activity;
			host.register(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks before the connection, or after the controller has been released, do nothing.
		if (connected && deviceController != null) {
			formatButton.setText(R.string.format_formatting);
			formatButton.setEnabled(false);
			deviceController.formatStorage(this);
			formatting = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_format_sdcard, container, false);
		formatButton = (Button) rootView.findViewById(R.id.format_sdcard_button);
		formatButton.setEnabled(false);
		formatButton.setOnClickListener(this);
		formatting = false;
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
		// Unlike onConnectionLost, this releases the controller even in the middle of a format.
		if (deviceController != null) {
			deviceController.release();
			deviceController = null;
		}
	}
}
