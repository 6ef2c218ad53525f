/*
 * A sender whose initialize and deinit do nothing, and any two instances compare equal.
 */
package com.dalrorio.remote;

public class NullControlData extends SendControlData {
	@Override
	public void initialize(String rc) {
		//not opertion
	}

	@Override
	public void deinit() {
		//not opertion
	}
	
	@Override
	public boolean equals(Object obj){
		if(obj instanceof NullControlData)
			return true;
		else
			return false;
	}
}
