/*
 * Forwards the Messenger-based camera client calls to the shared EnhancedCamera controller and
 * turns each of its replies into a Message for the caller's Messenger. Most requests map one to
 * one onto a controller request. The start and stop variants all become plain start or stop
 * recording, whatever their arguments. The media list is the exception: it goes to the
 * ResultCallback from setCallback instead of a Messenger.
 */
package com.dalrorio.camera;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.dalrorio.camera.CameraFactory.CameraController;
import com.dalrorio.camera.CameraProtocol.Command;

/**
 * Camera client of types 100 and 101. Each request goes to the camera through EnhancedCamera, and
 * its reply comes back to the Messenger as a Message: what = reply code, arg1 = 100 or 101, obj =
 * payload. Requests the camera has no counterpart for are answered with 101 (what = 0).
 */
public class WifiCamera extends CameraClient {
	/**
	 * The controller is a process-wide singleton, so every WifiCamera and IpCamera shares it, and
	 * requests from all of them run one after another on its single worker thread.
	 */
	private final CameraController camera = EnhancedCamera.getInstance();
	/**
	 * Set this before listFiles is called, because listFiles passes it unchecked to the
	 * controller, which calls onResult on it.
	 */
	private ResultCallback callback;

	/**
	 * Each request gets a fresh Command bound to its Messenger; for example, a battery reply comes
	 * back as what 22, arg1 100 or 101, arg2 0 and obj the payload.
	 */
	private static Command reply(final Messenger m) {
		return new Command() {
			@Override
			public void onCommandResult(int cmd, int code, Object extra) {
				try {
					m.send(Message.obtain(null, cmd, code, 0, extra));
				} catch (RemoteException e) {
					Log.e("WifiCamera", "reply " + cmd + " lost: " + e);
				}
			}
		};
	}

	/**
	 * Answers at once on the calling thread rather than through the worker, so this 101 reply can
	 * reach the Messenger before replies to requests made earlier.
	 */
	private static void unsupported(Messenger m) {
		reply(m).onCommandResult(0, 101, null);
	}

	@Override
	public void connect() {
		// Each request opens its own connection, so there is nothing to open or close.
	}

	@Override
	public void disconnect() {
	}

	@Override
	public void getRecordTime(Messenger m) {
		camera.getRecordTime(reply(m));
	}

	@Override
	public void getBattery(Messenger m) {
		camera.getBattery(reply(m));
	}

	@Override
	public void setCallback(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	public void getStorage(Messenger m) {
		camera.getStorage(reply(m));
	}

	@Override
	public void getVersion(Messenger m) {
		camera.getVersion(reply(m));
	}

	@Override
	public void zoomIn(Messenger m) {
		camera.zoomIn(reply(m));
	}

	@Override
	public void getSerialNumber(Messenger m) {
		camera.getSerialNumber(reply(m));
	}

	@Override
	public void formatStorage(Messenger m) {
		camera.formatStorage(reply(m));
	}

	@Override
	public void getMode(Messenger m) {
		camera.getMode(reply(m));
	}

	@Override
	public void takePhoto(Messenger m) {
		camera.takePhoto(reply(m));
	}

	@Override
	public void startRecording(Messenger m) {
		camera.startRecording(reply(m));
	}

	@Override
	public void stopRecording(Messenger m) {
		camera.stopRecording(reply(m));
	}

	/**
	 * The photo names, then the video names, go to the callback set with setCallback.
	 */
	@Override
	public void listFiles(Messenger m) {
		// These are two requests, queued in this order on the controller's worker, so the callback
		// receives the photo array first and then the video array; either can be null on its own
		// when that request fails, and m gets no reply.
		camera.listFiles(modePhoto, callback);
		camera.listFiles(modeVideo, callback);
	}

	@Override
	public void setMode(Messenger m) {
		unsupported(m);
	}

	@Override
	public void setExposure(Messenger m) {
		unsupported(m);
	}

	@Override
	public void getRecordState(Messenger m) {
		camera.getRecordState(reply(m));
	}

	@Override
	public void setQuality(Messenger messenger) {
		unsupported(messenger);
	}

	@Override
	public void getThumbnail(Messenger m) {
		unsupported(m);
	}

	@Override
	public void getPreview(Messenger m) {
		unsupported(m);
	}

	/**
	 * recType is ignored, and every stop variant sends the same stop request (code 4).
	 */
	@Override
	public void stopWithPath(Messenger m, String recType) {
		camera.stopRecording(reply(m));
	}

	@Override
	public void stop(Messenger m) {
		camera.stopRecording(reply(m));
	}

	@Override
	public void stopWithValue(Messenger m, int recType) {
		camera.stopRecording(reply(m));
	}

	@Override
	public void pause(Messenger m) {
		unsupported(m);
	}

	@Override
	public void pauseWithValue(Messenger m, int recType) {
		unsupported(m);
	}

	@Override
	public void pauseWithPath(Messenger m, String recType) {
		unsupported(m);
	}

	@Override
	public void resume(Messenger m) {
		unsupported(m);
	}

	@Override
	public void resumeWithPath(Messenger m, String recType) {
		unsupported(m);
	}

	/**
	 * Every start variant sends the same start request (code 3) and ignores its type, URL or size
	 * arguments.
	 */
	@Override
	public void startWithValue(Messenger m, int recType) {
		camera.startRecording(reply(m));
	}

	@Override
	public void startWithPath(Messenger m, String recType) {
		camera.startRecording(reply(m));
	}

	@Override
	public void start(Messenger m) {
		camera.startRecording(reply(m));
	}

	@Override
	public void startWithUrl(String mediaType, Messenger m) {
		camera.startRecording(reply(m));
	}

	@Override
	public void startWithSize(String mediaType, Messenger m, int width, int height) {
		camera.startRecording(reply(m));
	}
}
