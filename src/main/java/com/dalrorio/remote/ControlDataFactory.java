package com.dalrorio.remote;

/**
 * Picks the control data sender for a type.
 */
public class ControlDataFactory {

	/**
	 * Both senders are static and created with this class. Elan uses its own singleton, so each
	 * type always returns the same object.
	 */
	private static NullControlData nullControl = new NullControlData();
	/** elink rc send */
	private static ElinkControlData elinkControl = new ElinkControlData();

	/**
	 * @param type 1 for elan, 2 for no operation, 3 for elink
	 * @return the sender for the type
	 * @throws IllegalArgumentException for any other type
	 */
	public static SendControlData getControlData(int type) {
		if (type == 1) {
			return ElanControlData.getInstance();
		} else if (type == 2) {
			return nullControl;
		} else if (type == 3) {
			//Elink Control Command RC Data
			return elinkControl;
		} else {
			throw new IllegalArgumentException("unknown type:" + type);
		}
	}
}
