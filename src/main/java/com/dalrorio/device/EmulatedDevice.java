/*
 * Model built by the default factory: it marks itself emulated, reports level 0 for any signal or
 * battery input and never reports a weak signal.
 */
package com.dalrorio.device;

public class EmulatedDevice extends DeviceModel {

	public EmulatedDevice() {
		super();
		emulated = true;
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
}
