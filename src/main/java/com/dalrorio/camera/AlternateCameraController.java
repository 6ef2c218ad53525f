package com.dalrorio.camera;

/**
 * Controller of camera type 103: the camera requests of EnhancedCamera, with the media on the
 * camera's FTP server (ftp: addresses, fetched with FtpManager).
 */
public class AlternateCameraController extends EnhancedCamera {
	private static AlternateCameraController instance;

	public static AlternateCameraController getInstance() {
		if (instance == null) {
			instance = new AlternateCameraController();
		}
		return instance;
	}

	private static String ftpUrl(String dir, String name) {
		return "ftp://" + CameraClient.cameraIp + ":" + CameraClient.ftpPort + "/mnt/" + dir + "/"
				+ name;
	}

	@Override
	public String resolveThumbnail(String path) {
		return ftpUrl("photo", path);
	}

	@Override
	public String resolvePreview(String path) {
		return ftpUrl("video", path);
	}

	@Override
	public String resolveMedia(String path) {
		return ftpUrl("photo", path);
	}

	@Override
	public String resolvePath(String path) {
		return ftpUrl("video", path);
	}
}
