/*
 * Implements every CameraController operation without talking to a device. The init, setup and
 * release methods do nothing, and the resolve methods return empty strings. listFiles passes an
 * empty array, and each command method calls cmd.onCommandResult exactly once before returning.
 * Each command method passes its own first number and 101 as the second; the third is null except
 * in getRecordTime. Callers therefore get their answer on the calling thread, within the call
 * itself.
 */
package com.dalrorio.camera;

import android.content.Context;

import com.dalrorio.camera.CameraClient.ResultCallback;
import com.dalrorio.camera.CameraProtocol.Command;
import com.dalrorio.camera.CameraFactory.CameraController;

// Controller used when no camera is present: requests are answered at once with code 101.
public class NullCameraController implements CameraController {

	@Override
	public void init(Context context) {

	}

	@Override
	public void setupWithAddress(Context context, String address) {

	}

	@Override
	public void release() {

	}

	@Override
	public String resolveThumbnail(String path) {
		return "";
	}

	@Override
	public String resolvePreview(String path) {
		return "";
	}

	@Override
	public String resolveMedia(String path) {
		return "";
	}

	@Override
	public void getStorage(Command cmd) {
		// Answers synchronously, before this method returns; the first argument differs per
		// operation, e.g. 9 here and 8 for getVersion.
		cmd.onCommandResult(9, 101, null);
	}

	@Override
	public void getVersion(Command cmd) {
		cmd.onCommandResult(8, 101, null);
	}

	@Override
	public void getRecordTime(Command cmd) {
		// This is the only result whose third argument is false rather than null.
		cmd.onCommandResult(5, 101, false);
	}

	@Override
	public void getBattery(Command cmd) {
		cmd.onCommandResult(22, 101, null);
	}

	@Override
	public void listFiles(int type, ResultCallback result) {
		// The array is empty but not null, so a caller iterating it sees zero entries.
		result.onResult(new String[0]);
	}

	@Override
	public void takePhoto(Command cmd) {
		cmd.onCommandResult(23, 101, null);
	}

	@Override
	public void startRecording(Command cmd) {
		cmd.onCommandResult(3, 101, null);
	}

	@Override
	public void stopRecording(Command cmd) {
		cmd.onCommandResult(4, 101, null);
	}

	@Override
	public void getRecordState(Command cmd) {
		cmd.onCommandResult(19, 101, null);
	}

	@Override
	public void zoomIn(Command cmd) {
		cmd.onCommandResult(14, 101, null);
	}

	@Override
	public void getSerialNumber(Command cmd) {
		cmd.onCommandResult(17, 101, null);
	}

	@Override
	public void getMode(Command cmd) {
		cmd.onCommandResult(34, 101, null);
	}

	@Override
	public void setQuality(Command cmd, int quality) {
		// The quality argument is ignored, as mode and value are in the two setters below.
		cmd.onCommandResult(6, 101, null);
	}

	@Override
	public void setMode(Command cmd, int mode) {
		cmd.onCommandResult(1, 101, null);
	}

	@Override
	public void setExposure(Command cmd, int value) {
		cmd.onCommandResult(18, 101, null);
	}

	@Override
	public String resolvePath(String path) {
		// Like the other resolvers, this returns an empty string and never null, whatever path it
		// is given.
		return "";

	}

	@Override
	public void downloadFile(String path, Command cmd) {
		cmd.onCommandResult(28, 101, null);

	}

	@Override
	public void uploadFile(Command cmd, String ver, String md5) {
		cmd.onCommandResult(29, 101, null);
	}

	@Override
	public void sendWithArg(int cameraId, Command cmd) {
		cmd.onCommandResult(44, 101, null);
	}

	@Override
	public void sendWithValue(int toggle, Command cmd) {
		cmd.onCommandResult(27, 101, null);
	}

	@Override
	public void formatStorage(Command cmd) {
		cmd.onCommandResult(13, 101, null);

	}

	@Override
	public boolean equals(Object o) {
		// Any NullCameraController, including a subclass instance, compares equal to this one,
		// since the class has no state to compare.
		return o instanceof NullCameraController;
	}

}
