package com.dalrorio.camera;

public class CameraProtocol {

	/**
	 * Reply to a camera request: cmd is the reply code of the request, code is 100 (ok) or 101
	 * (failed), extra the payload.
	 */
	public interface Command {
		void onCommandResult(int cmd, int code, Object extra);
	}
}
