/*
 * A single shared sender that starts the native layer with "rc=elan". The rc argument is only
 * logged.
 */
package com.dalrorio.remote;

import android.util.Log;

class ElanControlData extends SendControlData {

	private static ElanControlData instance = null;

	private ElanControlData() {
		super();
	}

	public static ElanControlData getInstance() {
		if (instance == null)
			instance = new ElanControlData();
		return instance;
	}

	@Override
	public void initialize(String rc) {
		Log.i("Log", "rc option:" + rc);
		this.native_init("rc=elan");
	}

}
