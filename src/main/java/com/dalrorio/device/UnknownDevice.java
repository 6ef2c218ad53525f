/*
 * Model returned by fromSsid when the SSID gives no known prefix. It hides the battery, disables
 * preview, reports zero levels and never a weak signal, and always returns null for getSsid.
 */
package com.dalrorio.device;

import com.dalrorio.camera.CameraFactory;
import com.dalrorio.remote.ControlDataFactory;
import com.dalrorio.remote.SendControlData;

public class UnknownDevice extends DeviceModel {

	public UnknownDevice() {
		super();
		this.typeId = 0;
		this.showBattery = false;
		this.previewEnabled = false;
		this.needsLink = true;
	}

	@Override
	public int getLevelFromRssi(int rssi) {
		return 0;
	}

	@Override
	public int getLevelFromPercent(int batteryWarnType, boolean usb, int percent) {
		return 0;
	}

	@Override
	public int getWarnLevel(int batteryWarnType, boolean usb, int percent) {
		return 0;
	}

	@Override
	public boolean isWeakSignal(int rssi) {
		return false;
	}

	@Override
	public String getSsid() {
		return null;
	}

	@Override
	public CameraFactory.CameraController getCameraController() {
		return CameraFactory.getController(102);
	}

	@Override
	public SendControlData getControlData() {
		return ControlDataFactory.getControlData(2);
	}
}
