package com.dalrorio.upgrade;

public class Commands {

	/**
	 * The ordinal is the CMD number sent to the camera.
	 */
	public enum CmdType {
		CMD_REQ_FORMAT
	}
}
