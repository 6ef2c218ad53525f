package com.dalrorio.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalrorio.camera.CameraClient.ResultCallback;
import com.dalrorio.camera.CameraFactory.CameraController;
import com.dalrorio.camera.CameraProtocol.Command;
import com.dalrorio.upgrade.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller of camera type 100. Each request is one JSON object posted to the camera's command
 * address (CameraClient.cameraHttpUrl); its CMD is the reply code the callers wait for, except
 * format (CmdType.CMD_REQ_FORMAT), upgrade (71) and the media list (CMD_LIST). The camera answers
 * {"RESULT":100 or 101,"PARAM":payload}, which reaches the caller on the main thread. Media are
 * served over HTTP at CameraClient.photoUrl and movieUrl.
 */
public class EnhancedCamera implements CameraController {
	static final int CMD_LIST = 2;

	private static EnhancedCamera instance;
	// Counts release() calls; a reply reaches its caller only if none came after its request.
	private volatile int released;
	// One request at a time, in the order they were made.
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	EnhancedCamera() {
	}

	public static EnhancedCamera getInstance() {
		if (instance == null) {
			instance = new EnhancedCamera();
		}
		return instance;
	}

	/**
	 * Returns the camera's reply, or null when it can't be reached.
	 */
	private static JSONObject request(String json) {
		try {
			URL url = new URL(CameraClient.cameraHttpUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String reply = in.readLine();
			in.close();
			return new JSONObject(reply);
		} catch (IOException | JSONException e) {
			Log.e("EnhancedCamera", "request " + json + " failed: " + e);
			return null;
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private void send(final Command cmd, final int code, final String json) {
		final int requested = released;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject reply = request(json);
				final int result = reply == null ? 101 : reply.optInt("RESULT", 101);
				Object param = reply == null ? null : reply.opt("PARAM");
				if (param instanceof JSONObject) {
					// Storage {"free","total"}: TimeRange(total, free), free space in endTime.
					JSONObject storage = (JSONObject) param;
					param = new CameraClient.TimeRange(storage.optLong("total"), storage.optLong("free"));
				}
				final Object extra = param;
				post(new Runnable() {
					@Override
					public void run() {
						if (requested == released)
							cmd.onCommandResult(code, result, extra);
					}
				});
			}
		});
	}

	private void send(Command cmd, int code) {
		send(cmd, code, JsonUtil.buildCommand(code));
	}

	@Override
	public void init(Context context) {

	}

	@Override
	public void setupWithAddress(Context context, String address) {

	}

	@Override
	public void release() {
		// A screen lets go of the controller: the replies still pending for its requests are dropped.
		released++;
	}

	@Override
	public String resolveThumbnail(String path) {
		return CameraClient.photoUrl + path;
	}

	@Override
	public String resolvePreview(String path) {
		return CameraClient.movieUrl + path;
	}

	@Override
	public String resolveMedia(String path) {
		return CameraClient.photoUrl + path;
	}

	@Override
	public String resolvePath(String path) {
		return CameraClient.movieUrl + path;
	}

	@Override
	public void getStorage(Command cmd) {
		send(cmd, 9);
	}

	@Override
	public void getVersion(Command cmd) {
		send(cmd, 8);
	}

	@Override
	public void getRecordTime(Command cmd) {
		send(cmd, 5);
	}

	@Override
	public void getBattery(Command cmd) {
		send(cmd, 22);
	}

	/**
	 * Gives the names of the camera's photos (CameraClient.modePhoto) or videos (modeVideo), or
	 * null when the camera can't be reached.
	 */
	@Override
	public void listFiles(final int type, final ResultCallback result) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject reply = request(JsonUtil.buildCommandWithParam(CMD_LIST, type));
				JSONArray names = reply == null ? null : reply.optJSONArray("PARAM");
				final String[] files = names == null ? null : new String[names.length()];
				for (int i = 0; files != null && i < files.length; i++) {
					files[i] = names.optString(i);
				}
				post(new Runnable() {
					@Override
					public void run() {
						result.onResult(files);
					}
				});
			}
		});
	}

	@Override
	public void takePhoto(Command cmd) {
		send(cmd, 23);
	}

	@Override
	public void startRecording(Command cmd) {
		send(cmd, 3);
	}

	@Override
	public void stopRecording(Command cmd) {
		send(cmd, 4);
	}

	@Override
	public void getRecordState(Command cmd) {
		send(cmd, 19);
	}

	@Override
	public void zoomIn(Command cmd) {
		send(cmd, 14);
	}

	@Override
	public void getSerialNumber(Command cmd) {
		send(cmd, 17);
	}

	@Override
	public void getMode(Command cmd) {
		send(cmd, 34);
	}

	@Override
	public void setQuality(Command cmd, int quality) {
		send(cmd, 6, JsonUtil.buildCommandWithParam(6, quality));
	}

	@Override
	public void setMode(Command cmd, int mode) {
		send(cmd, 1, JsonUtil.buildCommandWithParam(1, mode));
	}

	@Override
	public void setExposure(Command cmd, int exposure) {
		send(cmd, 18, JsonUtil.buildCommandWithParam(18, exposure));
	}

	@Override
	public void formatStorage(Command cmd) {
		send(cmd, 13, JsonUtil.buildFormatRequest());
	}

	/**
	 * Sends an "id,arg" command string, e.g. "0,0" gyro calibration, "15,x" head direction.
	 */
	@Override
	public void downloadFile(String path, Command cmd) {
		send(cmd, 28, "{\"CMD\":28,\"PARAM\":" + JSONObject.quote(path) + "}");
	}

	/**
	 * Asks the camera to upgrade to version ver from the uploaded update-ver.zip with that md5.
	 */
	@Override
	public void uploadFile(Command cmd, String ver, String md5) {
		send(cmd, 29, JsonUtil.buildUpgradeRequest(ver, md5));
	}

	@Override
	public void sendWithArg(int cameraId, Command cmd) {
		send(cmd, 44, JsonUtil.buildCommandWithParam(44, cameraId));
	}

	@Override
	public void sendWithValue(int toggle, Command cmd) {
		send(cmd, 27, JsonUtil.buildCommandWithParam(27, toggle));
	}
}
