/*
 * Runs a firmware upgrade of the connected device. startUpgrade copies a bundled update zip from
 * assets to the cache, uploads it by FTP on a worker thread, then sends the version and the file's
 * MD5 through the model's camera controller. The device's verdict returns through onCommandResult.
 * Every stage posts a message to handler, so listener callbacks and updates to upgrading happen on
 * the handler's thread. The terminal messages delete the cached zip held in pendingFile. Set the
 * listener before startUpgrade to see the early progress.
 */
package com.dalrorio.upgrade;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrorio.camera.CameraClient;
import com.dalrorio.camera.CameraProtocol;
import com.dalrorio.device.DeviceModel;
import com.dalrorio.update.FileCrypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

public class UpgradeManager implements CameraProtocol.Command {
	private static final String TAG = "UpgradeManager";

	/* message define */
	private static final int MSG_UPLOAD_PROGRESS = 0x01;
	private static final int MSG_UPLOAD_FAILED = 0x02;
	private static final int MSG_UPGRADE_PROGRESS = 0x03;
	private static final int MSG_UPGRADE_SUCCESS = 0x04;
	private static final int MSG_UPGRADE_FAILED = 0x05;
	private static final String UPDATE_FILE_NAME_PRE = "update-";
	private static final String UPDATE_FILE_NAME_POST = ".zip";

	/**
	 * When false, assets are copied byte for byte. When true, copyAssetToCache runs them through
	 * FileCrypto.decrypt instead.
	 */
	private static boolean decryptAssets = false;

	/**
	 * Created on the first getInstance call, so that call's thread fixes the Looper used by
	 * handler.
	 */
	private static UpgradeManager instance = null;
	private UpgradeListener listener;
	private File pendingFile = null;         // 临时缓存文件
	/**
	 * Written from the worker thread and the handler, and read by isUpgrading from any thread.
	 */
	private volatile boolean upgrading = false;

	public interface UpgradeListener {
		void onUploadProgress(int progress);
		void onUploadFailed();
		void onUpgradeProgress(int progress);
		void onUpgradeSuccess();
		void onUpgradeFailed();
	}

	private UpgradeManager() {}

	public static UpgradeManager getInstance() {
		if (instance == null) {
			instance = new UpgradeManager();
		}
		return instance;
	}

	// 异步消息回调
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_UPLOAD_PROGRESS:
					upgrading = true;
					if (listener != null) {
						int progress = msg.arg1;
						listener.onUploadProgress(progress);
					}
					break;

				case MSG_UPLOAD_FAILED:
					upgrading = false;
					clearPendingFile();
					if (listener != null) listener.onUploadFailed();
					break;

				case MSG_UPGRADE_PROGRESS:
					upgrading = true;
					if (listener != null) {
						int progress = msg.arg1;
						listener.onUpgradeProgress(progress);
					}
					break;

				case MSG_UPGRADE_SUCCESS:
					upgrading = false;
					clearPendingFile();
					if (listener != null) listener.onUpgradeSuccess();
					break;

				case MSG_UPGRADE_FAILED:
					upgrading = false;
					clearPendingFile();
					if (listener != null) listener.onUpgradeFailed();
					break;
			}
		}
	};
	
	// 计算md5
    public static String computeMd5(String filePath) {
    	// Reads the file in 8 KB chunks. BigInteger with signum 1 keeps the digest positive, and
    	// %032x restores leading zeros, so a digest starting with byte 0x0a prints as "0a…" with
    	// 32 hex digits.
    	BigInteger big = null;
		try {
			final int BUFFER_SIZE = 1024 * 8;
			byte[] buf = new byte[BUFFER_SIZE];
			MessageDigest digest = MessageDigest.getInstance("MD5");
			File file = new File(filePath);
			InputStream inputStream = new FileInputStream(file);
			int read;
			try {
		        while ((read = inputStream.read(buf)) != -1) {
		            digest.update(buf, 0, read);
		        }
			} finally {
		        inputStream.close();
			}
			byte[] md5Byte = digest.digest();
			big = new BigInteger(1, md5Byte);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return String.format("%032x", big);
	}
    
    // 发送md5到设备端
	private void sendMd5ToDevice(Context context, String uploadFile, String verStr) {
		// 1. 计算md5
		String md5 = computeMd5(uploadFile);
		// 2、发送升级请求：版本信息和文件的md5信息
		DeviceModel model = DeviceModel.fromContext(context);
		// The model is chosen from the current Wi-Fi SSID. Passing this as the callback routes the
		// device's reply to onCommandResult.
		model.getCameraController().uploadFile(this,verStr,md5);
	}

	/**
	 * Returns true only if login succeeds, the reply code is a positive completion and the store
	 * call reports success. Any IOException returns false.
	 */
	private boolean uploadFirmware(String host, int port, String username, String password,
								   String remoteDir, String localPath, String remoteName, long fileSize) {
		FTPClient ftpClient = new FTPClient();
		boolean success = false;
		try {
			try {
				// 1、连接服务器
				ftpClient.connect(host, port);
				// 2、登录
				boolean loginResult = ftpClient.login(username, password);
				// 3、检查回复码
				int returnCode = ftpClient.getReplyCode();
				Log.d(TAG, "loginResult: " + loginResult + ", returnCode: " + returnCode);
				// 4、登录成功
				if (loginResult && FTPReply.isPositiveCompletion(returnCode)) {
					// The result of makeDirectory is not checked, so an existing remote directory
					// does not stop the upload.
					ftpClient.makeDirectory(remoteDir);
					ftpClient.changeWorkingDirectory(remoteDir);
					ftpClient.setBufferSize(1024);
					ftpClient.enterLocalPassiveMode();
					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
					// 监听文件传输
					ftpClient.setCopyStreamListener(new CopyStreamAdapter() {
						@Override
						public void bytesTransferred(long total, int seq, long bytesRead) {
							// The third argument carries the stream size. When it is negative, the
							// size passed in is used. Example: 512000 of 1024000 bytes gives 50.
							long fileSizeFinal = bytesRead < 0 ? fileSize : bytesRead;
							int progress = (int) (total * 100 / fileSizeFinal);
							// 反馈进度
							Message msg = handler.obtainMessage(UpgradeManager.MSG_UPLOAD_PROGRESS, progress, 0);
							handler.sendMessage(msg);
						}
					});
					// 上传文件
					InputStream uploadIs = new FileInputStream(localPath);
					try {
						success = ftpClient.storeFile(remoteName, uploadIs);
					} finally {
						uploadIs.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
			}
		} finally {
			try {
				// Runs on every path, including a failed connect or login.
				ftpClient.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
			}
		}
		return success;
	}

	// 把制定版本的文件拷贝到缓存目录
	private String copyAssetToCache(Context context, String fileName) throws IOException {
		// Deletes any earlier cached copy before writing. Returns the absolute path of the cached
		// file.
		String assetFileName = "update/" + fileName;
		Log.d(TAG, "copyFileFromAssetsToCacheDir: " + assetFileName);
		InputStream is = context.getAssets().open(assetFileName);
		String cacheStr = context.getCacheDir() + File.separator + fileName;
		File cacheFile = new File(cacheStr);
		if (cacheFile.exists()) cacheFile.delete();
		FileOutputStream fos = new FileOutputStream(cacheFile);
		if (!decryptAssets) {
			byte[] buffer = new byte[1024];
			int count;
			try {
				while ((count = is.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
				}
				fos.flush();
			} finally {
				fos.close();
				is.close();
			}
		} else {
			Log.i(TAG, "Decrypt file...");
			FileCrypto.decrypt(is, fos, "REPLACE_WITH_KEY");
		}
		return cacheFile.getAbsolutePath();
	}

	/**
	 * Returns the first file under "update" that starts with matchStr and ends with ".zip", with
	 * the "update-" prefix and ".zip" stripped by length: "update-1.2.3.zip" gives "1.2.3".
	 * Returns null when nothing matches or the asset list fails.
	 */
	private String findAssetVersion(Context context, String matchStr) {
		try {
			// 获取所有升级文件
			String[] fileNames = context.getAssets().list("update");
			for (String name : fileNames) {
				if (name.startsWith(matchStr) && name.endsWith(UPDATE_FILE_NAME_POST)) {
					// 去掉首尾
					int start = UPDATE_FILE_NAME_PRE.length();
					int end = name.length() - UPDATE_FILE_NAME_POST.length();
					return name.substring(start, end);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void clearPendingFile() {
		if (pendingFile != null) {
			if (pendingFile.exists()) pendingFile.delete();
			pendingFile = null;
		}
	}

	/**
	 * Returns null for a null or empty version, a version without a dot, or one with fewer than
	 * three dot-separated parts, so "1.0" gives null. "1.0.5" returns the version of the first
	 * bundled update asset, whatever its numbers.
	 */
	public String findMatchingVersion(Context context, String version,boolean bl) {
		if (context == null || version == null) return null;
		if (version.length() < 1) {
			return null;
		}

		if (version.contains(".")) {
			Log.v("test","20200108 ----deviceVersion=" + version);


			String versions[] = version.split("\\.");
			Log.v("test","20200108 ----versions len =" + versions.length);
			if (versions.length >= 3) {
				String firstversion = versions[0];
				Log.v("test", "20200108 ----firstversion=" + firstversion);
				return findAssetVersion(context, UPDATE_FILE_NAME_PRE);


			}
		} else {
			Log.v("test","20200108 ----deviceVersion=" + null);

		}

		return null;

	}

	@Override
	public void onCommandResult(int event, int param, Object attach) {
		// Only event 29 is handled: param 100 counts as success and any other param as failure.
		// Both post terminal messages that clear pendingFile and the upgrading flag.
		if (event == 29) { // 升级命令反馈
			if (param == 100) {
				Log.i(TAG, "Upgrade successful");
				Message msg = handler.obtainMessage(MSG_UPGRADE_SUCCESS);
				handler.sendMessage(msg);
			} else {
				Log.w(TAG, "Upgrade failed");
				Message msg = handler.obtainMessage(MSG_UPGRADE_FAILED);
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Null arguments post an upload failure at once, without starting a thread.
	 */
	public void startUpgrade(final Context context, final String version) {
		if (context == null || version == null) {
			Message msg = handler.obtainMessage(MSG_UPLOAD_FAILED);
			Log.v("test","20200108-------------msg_upload failed");

			handler.sendMessage(msg);

			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Start upgrade " + version);
				upgrading = true;
				try {
					// 1. 发送上传开始消息
					Message msg = handler.obtainMessage(MSG_UPLOAD_PROGRESS, 0, 0);
					handler.sendMessage(msg);

					String uploadFileName;
					// A version containing "-" is taken as a full file stem. Otherwise it gets the
					// prefix: "1.2.3" becomes "update-1.2.3.zip".
					if (version.contains("-")) uploadFileName = version + ".zip";
					else uploadFileName = UPDATE_FILE_NAME_PRE + version + ".zip";
					// A missing asset throws IOException here and ends in MSG_UPLOAD_FAILED.
					String uploadFileStr = copyAssetToCache(context, uploadFileName);
					File uploadFile = new File(uploadFileStr);
					Log.v("test","20200108-------------uploadfile=" + uploadFile.getAbsolutePath());

					if (uploadFile.exists()) {
						// 2. 拷贝成功，上传文件
						// 记录待传文件，以便结束时删除
						pendingFile = uploadFile;
						// Uploads to the camera's address and FTP port from CameraClient, into
						// /tmp, under the cached file's own name.
						boolean success = uploadFirmware(
								CameraClient.cameraIp, CameraClient.ftpPort,
								"AW819", "<FTP_PASSWORD>",
								"/tmp",
								uploadFile.getAbsolutePath(),
								uploadFile.getName(), uploadFile.length());

						// 3. 上传完成
						Message resultMsg;
						if (success) {
							//4、发送升级命令
							Log.v("test","20200108-------------send upgradecmd=" + uploadFile.getName());

							//1、计算文件的md5值
							String filePath = uploadFile.getAbsolutePath();
							computeMd5(filePath);
							//2、发送升级请求：版本信息和文件的md5信息
							// The upgrade is only requested after a successful upload. Completion
							// then arrives through onCommandResult, so the progress message is
							// queued first: a controller may answer at once.
							resultMsg = handler.obtainMessage(MSG_UPGRADE_PROGRESS, 0, 0);
							handler.sendMessage(resultMsg);
							sendMd5ToDevice(context, filePath, version);
						} else {
							resultMsg = handler.obtainMessage(MSG_UPLOAD_FAILED);
							handler.sendMessage(resultMsg);
						}
						return;
					}
				} catch (IOException e) {
					Log.e(TAG, "Upload failed: " + e.getMessage());
					// 升级失败
					Message msg = handler.obtainMessage(MSG_UPLOAD_FAILED);
					handler.sendMessage(msg);
				}

			}
		}).start();
	}

	/**
	 * May be null or replaced at any time, because the handler checks it before each callback.
	 */
	public void setUpgradeListener(UpgradeListener listener) {
		this.listener = listener;
	}

	// 是否正在升级
	public boolean isUpgrading() {
		return upgrading;
	}

}
