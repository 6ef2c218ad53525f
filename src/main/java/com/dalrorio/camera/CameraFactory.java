/*
 * Maps an integer camera type to a CameraController. The interface is the command surface: most
 * operations report back through a CameraProtocol.Command, listFiles reports through a
 * ResultCallback, and the resolve methods return strings. Types 100 and 103 get whatever
 * getInstance of their class returns. Type 102 gets one NullCameraController kept in a static
 * field, so every call for that type returns the same object.
 */
package com.dalrorio.camera;

import android.content.Context;

import com.dalrorio.camera.CameraClient.ResultCallback;
import com.dalrorio.camera.CameraProtocol.Command;

public class CameraFactory {


	/**
	 * Implementations answer through the Command or ResultCallback they are given rather than
	 * through return values; only the resolve methods return a result directly.
	 */
	public static interface CameraController {

		void init(Context context);

		void setupWithAddress(Context context, String address);

		void release();

		String resolveThumbnail(String path);

		String resolvePreview(String path);

		String resolveMedia(String path);

		void getStorage(Command cmd);

		void getVersion(Command cmd);

		void getRecordTime(Command cmd);

		void getBattery(Command cmd);

		void listFiles(int type, ResultCallback result);

		void takePhoto(Command cmd);

		void startRecording(Command cmd);

		void stopRecording(Command cmd);

		void getRecordState(Command cmd);

		void zoomIn(Command cmd);

		void getSerialNumber(Command cmd);

		void getMode(Command cmd);

		void setQuality(Command cmd, int quality);

		void setMode(Command cmd, int mode);

		void setExposure(Command cmd, int exposure);

		void formatStorage(Command cmd);

		void downloadFile(String path, Command cmd);

		void uploadFile(Command cmd, String ver, String md5);

		void sendWithArg(int cameraId, Command cmd);

		void sendWithValue(int toggle, Command cmd);

		String resolvePath(String path);
	}

	/**
	 * Created when the class loads and shared by every caller that asks for type 102.
	 */
	private static NullCameraController defaultController = new NullCameraController();

	// Returns the controller for the given camera type (100, 102 or 103).
	public static CameraController getController(int type) {
		CameraController controller;
		switch (type) {
		case 100:
			controller = EnhancedCamera.getInstance();
			break;
		case 102:
			controller = defaultController;
			break;
		case 103:
			controller = AlternateCameraController.getInstance();
			break;
		// Any unmatched type, 101 included even though CameraClient.create accepts it, throws here
		// rather than returning null.
		default:
			throw new IllegalArgumentException("no matched camera");
		}

		return controller;
	}

}
