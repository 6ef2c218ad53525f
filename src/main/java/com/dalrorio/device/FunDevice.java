package com.dalrorio.device;

/**
 * ES-Fun, ES-Fun2 and UAV: the generic rules; take-off is confirmed first.
 */
public class FunDevice extends GenericDevice {

	public FunDevice() {
		super();
		takeoffConfirmRequired = true;
	}
}
