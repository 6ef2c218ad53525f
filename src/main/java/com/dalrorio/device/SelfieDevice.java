/*
 * Model for the selfie devices that adds storage, live view, flash and throw launch. It maps RSSI
 * and battery percentage onto display levels through fixed bands and uses its own camera
 * controller and control-data codes.
 */
package com.dalrorio.device;

import com.dalrorio.camera.CameraFactory;
import com.dalrorio.remote.ControlDataFactory;
import com.dalrorio.remote.SendControlData;

public class SelfieDevice extends DeviceModel {

	public SelfieDevice() {
		super();
		mode = 0;
		sdCardPresent = true;
		needsLink = true;
		liveView = true;
		flash = true;
		lowBattery = false;
		tossSupported = true;
	}

	@Override
	public int getLevelFromRssi(int rssi) {
		// Bands in dBm: -45 gives 5, -65 gives 4, -75 gives 2, -85 gives 1, and -90 or below gives
		// 0. No reading gives 3.
		if (rssi > -50) {
			return 5;
		} else if (rssi <= -50 && rssi > -70) {
			return 4;
		} else if (rssi <= -70 && rssi > -80) {
			return 2;
		} else if (rssi <= -80 && rssi > -90) {
			return 1;
		}
		return 0;
	}

	@Override
	public int getLevelFromPercent(int batteryWarnType, boolean usb, int percent) {
		// Example: 15 gives 2. Values above 100, or 1 and below, give 0.
		if (percent >= 80 && percent <= 100) {
			return 6;
		} else if (percent >= 70 && percent < 80) {
			return 5;
		} else if (percent >= 60 && percent < 70) {
			return 4;
		} else if (percent >= 20 && percent < 60) {
			return 3;
		} else if (percent >= 10 && percent < 20) {
			return 2;
		} else if (percent > 1 && percent <= 10) {
			return 1;
		}
		return 0;
	}

	@Override
	public int getWarnLevel(int batteryWarnType, boolean usb, int percent) {
		// Example: 21 gives 0, 20 gives 1 and 10 gives 2.
		if (percent > 20) {
			return 0;
		} else if (percent > 10 && percent <= 20) {
			return 1;
		} else if (percent <= 10) {
			return 2;
		}
		return 0;
	}

	@Override
	public boolean isWeakSignal(int rssi) {
		// The weak threshold of -79 sits one step above the -80 border where the level drops to 1.
		return rssi <= -79;
	}

	@Override
	public boolean equals(Object o) {
		// Any two SelfieDevice objects compare equal, whatever their ssid.
		return o instanceof SelfieDevice;
	}

	@Override
	public CameraFactory.CameraController getCameraController() {
		return CameraFactory.getController(103);
	}

	@Override
	public SendControlData getControlData() {
		return ControlDataFactory.getControlData(3);
	}
}
