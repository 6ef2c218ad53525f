/*
 * Subclasses start the native layer in initialize. sendStickData and sendCommand then call the
 * eleven-argument native_fillData with a leading item code: 0 for sticks and 3 for commands.
 * setControlMode returns -1 unless overridden.
 */
package com.dalrorio.remote;

public abstract class SendControlData {
	public abstract void initialize(String rc);

	protected native int native_init(String rc);
	protected native int native_fillData(int param1, int param2, int param3, int param4, int param5, int param6,
                                         int param7, int param8, int param9, int param10, int param11);
	protected native int native_deinit();
	protected native int GetMainInfo(int infoId);

	public void deinit() {
		native_deinit();
	}
	public int sendCommand(int commandId) {
		int item = 3;
		return this.native_fillData(item, 0, 0, 0, 0, 0, 0, 0, 0,
				commandId, 0);
	}

	public int sendStickData(int yaw, int throttle, int pitch, int roll) {
		int item = 0;
		return this.native_fillData(item, yaw, throttle, pitch, roll, 0, 0, 0,
				0, 0, 0);
	}

	public int queryInfo(int infoId) {
		return this.GetMainInfo(infoId);
	}

	public int setControlMode(int mode) {
		return -1;
	}

}
