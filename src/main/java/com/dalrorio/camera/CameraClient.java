/*
 * Defines the abstract camera client and the data types it shares with the rest of the package.
 * Public static fields hold connection settings, URL prefixes, file extensions and mode numbers
 * that every client and caller share, and any code can change them. create picks a concrete
 * subclass by an integer type and calls connect on it before returning, so a caller gets either a
 * connected client or null. Most operations are abstract and take an android Messenger. FileInfo
 * can travel through a Parcel, and Size, FlaggedSize, TimeRange and VideoStatus are plain value
 * holders.
 */
package com.dalrorio.camera;

import android.content.Context;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public abstract class CameraClient {
	/**
	 * These static settings are public and not final, so a value assigned anywhere is what every
	 * later reader in the process sees.
	 */
	public static String rtspUrl = "rtsp://192.168.100.1/xxxx.mov";
	public static String cameraHttpUrl = "http://192.168.100.1:8192";
	public static String cameraIp = "192.168.100.1";
	public static int ftpPort = 21;
	/** UDP port of the drone link, read by the native link library. */
	public static int linkPort = 8895;
	public static String photoUrl = "http://192.168.100.1/DCIM/PHOTO/";
	public static String movieUrl = "http://192.168.100.1/DCIM/MOVIE/";
	public static String localPhotoPath = "A:\\DCIM\\PHOTO\\";
	public static String localMoviePath = "A:\\DCIM\\MOVIE\\";
	public static String movExtension = ".MOV";
	public static String mp4Extension = ".MP4";
	public static String jpgExtension = ".JPG";
	public static int stateCode = 0;
	public static int modeVideo = 1;
	public static int modePhoto = 2;
	/**
	 * Unlike the static settings above, these defaults belong to each instance and are protected,
	 * so a subclass can read or replace them for itself.
	 */
	protected String baseUrl = "http://192.168.100.1/";
	protected int connectTimeout = 15000;
	protected int readTimeout = 15000;

	// Creates and connects the client for camera type 100 or 101; returns null for any other type.
	public static CameraClient create(Context context, int cameraMode) {
		// Starting from null lets an unknown type only log and fall through to return null instead
		// of throwing; for example, type 102 yields null here.
		CameraClient client = null;
		switch (cameraMode) {
		case 100:
			client = new WifiCamera();
			break;
		case 101:
			client = new IpCamera();
			break;
		default:
			Log.e("IPCameraManager", "Unknown Camera: " + cameraMode);
			break;
		}
		// connect runs inside create, so any exception it throws reaches the caller of create, and
		// no client is returned in that case.
		if (client != null) {
			client.connect();
		}
		return client;
	}

	/**
	 * Receives results as an array of strings; a client is given one through setCallback.
	 */
	public interface ResultCallback {
		void onResult(String[] array);
	}

	public abstract void connect();

	public abstract void disconnect();

	public abstract void getRecordTime(Messenger m);

	public abstract void getBattery(Messenger m);

	public abstract void setCallback(ResultCallback callback);

	public abstract void getStorage(Messenger m);

	public abstract void getVersion(Messenger m);

	public abstract void zoomIn(Messenger m);

	public abstract void getSerialNumber(Messenger m);

	public abstract void formatStorage(Messenger m);

	public abstract void getMode(Messenger m);

	public abstract void takePhoto(Messenger m);

	public abstract void startRecording(Messenger m);

	public abstract void stopRecording(Messenger m);

	public abstract void listFiles(Messenger m);

	public abstract void setMode(Messenger m);

	public abstract void setExposure(Messenger m);

	public abstract void getRecordState(Messenger m);

	public abstract void setQuality(Messenger messenger);

	public abstract void getThumbnail(Messenger m);

	public abstract void getPreview(Messenger m);

	/**
	 * The single field has package access, so only classes in this package can read or set it.
	 */
	public static class NameHolder {
		String name;
	}

	/**
	 * writeToParcel writes name, path and date in that order, and CREATOR reads them back in the
	 * same order, so changing one order without the other swaps the fields.
	 */
	public static class FileInfo implements Parcelable {
		public String name;
		public String path;
		public String date;

		public FileInfo(String name, String path, String date) {
			this.name = name;
			this.path = path;
			this.date = date;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public String toString() {
			// Joins the three fields with commas, for example "a.JPG,/p,d"; a field that itself
			// contains a comma makes the result ambiguous to split.
			return name + "," + path + "," + date;
		}

		@Override
		synchronized public void writeToParcel(Parcel out, int flags) {
			out.writeString(name);
			out.writeString(path);
			out.writeString(date);
		}

		public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
			@Override
			public FileInfo createFromParcel(Parcel in) {
				String name = in.readString();
				String path = in.readString();
				String date = in.readString();
				return new FileInfo(name, path, date);
			}

			@Override
			public FileInfo[] newArray(int size) {
				// The new array holds only nulls until the Parcel fills it.
				return new FileInfo[size];

			}
		};
	}

	public abstract void stopWithPath(Messenger m, String recType);

	public abstract void stop(Messenger m);

	public abstract void stopWithValue(Messenger m, int recType);

	public abstract void pause(Messenger m);

	public abstract void pauseWithValue(Messenger m, int recType);

	public abstract void pauseWithPath(Messenger m, String recType);

	public abstract void resume(Messenger m);

	public abstract void resumeWithPath(Messenger m, String recType);

	public abstract void startWithValue(Messenger m, int recType);

	public abstract void startWithPath(Messenger m, String recType);

	public abstract void start(Messenger m);

	public abstract void startWithUrl(String mediaType, Messenger m);

	public abstract void startWithSize(String mediaType, Messenger m, int width, int height);

	public static class Size {
		public int width;
		public int height;

		public Size(int w, int h) {
			width = w;
			height = h;
		}
	}

	public static class FlaggedSize extends Size {
		/**
		 * The constructor never sets this flag, so it stays false until a caller assigns it.
		 */
		public boolean hasAudio;

		public FlaggedSize(int width, int height) {
			super(width, height);
		}
	}

	public static class TimeRange {
		public long startTime;
		public long endTime;

		public TimeRange(long start, long end) {
			startTime = start;
			endTime = end;
		}
	}

	/**
	 * Which constructor is used decides isComplete: the six-argument form sets it to true and
	 * leaves bitrate at 0, while the seven-argument form sets it to false.
	 */
	public static class VideoStatus {
		public long startTime;
		public long endTime;
		public long duration;
		public int width;
		public int height;
		public int fps;
		public int bitrate;
		public boolean isComplete;

		public VideoStatus(long startTime, long endTime, long duration, int width, int height, int fps) {
			this.startTime = startTime;
			this.endTime = endTime;
			this.duration = duration;
			this.width = width;
			this.height = height;
			this.fps = fps;
			this.isComplete = true;
		}

		public VideoStatus(long startTime, long endTime, long duration, int width, int height, int fps,
				int bitrate) {
			this.startTime = startTime;
			this.endTime = endTime;
			this.duration = duration;
			this.width = width;
			this.height = height;
			this.fps = fps;
			this.bitrate = bitrate;
			this.isComplete = false;
		}

		@Override
		public String toString() {
			// bitrate is printed even when it was never set, for example "Flight
			// status:0,10,10,1280,720,30,0".
			return "Flight status:" + startTime + "," + endTime + "," + duration + "," + width + "," + height + ","
					+ fps + "," + bitrate;
		}
	}
}
