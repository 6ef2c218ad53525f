/*
 * Starts the native layer with "rc=elink" and stores the AEElink instance. initialize must run
 * before setControlMode, which calls that instance.
 */
package com.dalrorio.remote;

import android.util.Log;

import com.dalrorio.network.AEElink;

public class ElinkControlData extends SendControlData {

	private AEElink elink;

	public ElinkControlData() {
		super();
	}
	
	@Override
	public int setControlMode(int mode) {
		return elink.setControlMode(mode);
	}

	@Override
	public void initialize(String rc) {
		Log.d("ElinkRCData", "elink rc data engaged");
		elink = AEElink.getInstance();
		this.native_init("rc=elink");
	}

}
