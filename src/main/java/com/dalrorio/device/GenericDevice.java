/*
 * Maps raw readings to the four display levels and battery warnings, ignoring the warning type and
 * the USB flag, with fixed thresholds shown below.
 */
package com.dalrorio.device;

/**
 * Level rules for models without rules of their own: four signal and battery levels, 0 to 3.
 */
public class GenericDevice extends DeviceModel {

	@Override
	public int getLevelFromRssi(int rssi) {
		// The comparisons are strict, so a boundary value falls to the lower level: -60 gives 2,
		// -75 gives 1 and -85 gives 0, which isWeakSignal also reports as weak.
		if (rssi > -60) {
			return 3;
		} else if (rssi > -75) {
			return 2;
		} else if (rssi > -85) {
			return 1;
		}
		return 0;
	}

	@Override
	public int getLevelFromPercent(int batteryWarnType, boolean usb, int percent) {
		if (percent >= 70) {
			return 3;
		} else if (percent >= 40) {
			return 2;
		} else if (percent >= 15) {
			return 1;
		}
		return 0;
	}

	@Override
	public int getWarnLevel(int batteryWarnType, boolean usb, int percent) {
		// For example, 10 percent gives warning 2, 20 gives 1 and 21 gives 0.
		if (percent <= 10) {
			return 2;
		} else if (percent <= 20) {
			return 1;
		}
		return 0;
	}

	@Override
	public boolean isWeakSignal(int rssi) {
		return rssi <= -85;
	}
}
