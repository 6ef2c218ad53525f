/*
 * Connects to the camera over FTP through one shared FTPClient from getInstance, to list, delete
 * and download its files. listFiles, deleteFiles and downloadFile each run connect, issue their
 * commands and then disconnect. All three are synchronized on the instance, so only one runs at a
 * time. cancel only sets a volatile flag, which downloadFile polls between steps and inside its
 * read loop. Results come back as return values and through the DownloadListener and
 * DeleteListener callbacks, called on the caller's thread.
 */
package com.dalrorio.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.dalrorio.camera.CameraClient;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Single FTP client for the camera at CameraClient.cameraIp and ftpPort. Each public operation
 * opens its own connection and closes it when done, so calls share one FTPClient and take
 * turns.
 */
public class FtpManager {
	private FTPClient ftpClient = null;
	private String username = "AW819";
	private String password = "<FTP_PASSWORD>";
	/**
	 * Set by cancel from any thread and cleared by downloadFile when it acts on it, so one cancel
	 * stops at most one download. A cancel made while no download runs stops the next one before
	 * it connects.
	 */
	private volatile boolean cancelRequested = false;
	public static FtpManager instance;

	private FtpManager(){
		ftpClient = new FTPClient();
	}

	public static FtpManager getInstance() {
		if(instance==null){
		instance = new FtpManager();
		}
		return instance;
	}

	/**
	 * Returns the entry names at path, or null both when the listing is empty and on any
	 * IOException.
	 */
	public synchronized String[] listFiles(String path){
		try {
			connect();
			FTPFile[] fs = ftpClient.listFiles(path);
			if (fs.length == 0){
				disconnect();
				return null;
			}
			ArrayList<String> fileNames = new ArrayList<>();
			for (FTPFile ff : fs){
				fileNames.add(ff.getName());
			}
			disconnect();
			return fileNames.size() > 0 ? fileNames.toArray(new String[fileNames.size()]) : new String[]{};
		} catch(IOException ex){
			ex.printStackTrace();
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Deletes the names in list order and reports running totals after each one. A connect failure
	 * is reported as (0, 0) and returns without throwing. An IOException from a delete closes the
	 * connection and is rethrown, so the rest of the list is not tried.
	 */
	public synchronized void deleteFiles(List<String> fileNames, DeleteListener listener) throws IOException {
		try {
			connect();
		} catch(IOException ex){
			ex.printStackTrace();
			listener.onDeleteProgress(0, 0);
			return;
		}
		  int successCount = 0;
		  int failCount = 0;
		for (int i=0; i<fileNames.size(); i++){
			String fileName = fileNames.get(i);
			String remoteFilePath = null;
			// The folder comes from a case-sensitive suffix: "a.jpg" goes to /mnt/photo/ and
			// "b.mp4" to /mnt/video/. "c.txt" or "A.JPG" counts as a failure with no request sent,
			// so ["a.jpg", "c.txt"] reports (1, 0) then (1, 1).
			if (fileName.endsWith(".jpg")) {
				// jpeg file
				remoteFilePath = "/mnt/photo/"+ fileName; 
			} else if (fileName.endsWith(".mp4")) {
				remoteFilePath = "/mnt/video/" + fileName;
			}else{
				failCount++;
				listener.onDeleteProgress(successCount, failCount);
				continue;
			}
			boolean result;
			try {
				result = ftpClient.deleteFile(remoteFilePath);
			} catch (IOException ex) {
				ftpClient.disconnect();
				throw ex;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(result){
				successCount++;
				Log.v("test","20200720----FTP_delete _SUCCESS="+remoteFilePath);
			}else{
				Log.v("test","20200720----FTP_delete _failed "+remoteFilePath);
				failCount++;
			}
			listener.onDeleteProgress(successCount, failCount);
		  }
		disconnect();
	}
	
	/**
	 * Returns true only when the server confirms the transfer. The listener may be null. Connect,
	 * lookup and cancel outcomes return false, while I/O errors from the listing or the transfer
	 * are thrown.
	 */
	public synchronized boolean downloadFile(String remoteFilePath, String localPath,
			DownloadListener listener) throws IOException {
		if (cancelRequested) {
			cancelRequested = false;
			if (listener != null) {
				listener.onDownloadStatus("FTP_DOWN_CANCEL", 0, 0, null);
			}
			return false;
		}
		try {
			connect();
			if (listener != null) {
				listener.onDownloadStatus("FTP_CONNECT_SUCCESSS", 0, 0, null);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			if (listener != null) {
				listener.onDownloadStatus("FTP_CONNECT_FAIL", 0, 0, null);
			}
			return false;
		}
		
		// get remote folder path
		String remotePath = remoteFilePath.substring(0,
				remoteFilePath.lastIndexOf('/') + 1);
		// get remote file name
		String remoteFileName = remoteFilePath.substring(remoteFilePath
				.lastIndexOf('/') + 1);

		// check exists
		FTPFile[] fs = ftpClient.listFiles(remotePath);
		// The split is at the last '/', so "/mnt/video/b.mp4" gives "/mnt/video/" and "b.mp4". An
		// empty folder listing is reported as a missing file.
		if (fs.length == 0) {
			if (listener != null) {
				listener.onDownloadStatus("FTP_FILE_NOTEXISTS", 0, 0, null);
			}
			disconnect();
			Log.w("FTP", "Download: remote path not found: " + remotePath);
			return false;
		}
		FTPFile remoteFile = null;
		for (FTPFile ff : fs) {
			if (ff.getName().equals(remoteFileName)) {
				remoteFile = ff;
			}
		}
		if (remoteFile == null) {
			if (listener != null) {
				listener.onDownloadStatus("FTP_FILE_NOTEXISTS", 0, 0, null);
			}
			disconnect();
			Log.w("FTP", "Download: remote file not found: " + remoteFilePath);
			return false;
		}

		if (cancelRequested) {
			cancelRequested = false;
			if (listener != null) {
				listener.onDownloadStatus("FTP_DOWN_CANCEL", 0, 0, null);
			}
			disconnect();
			return false;
		}

		// create local folder
		String localFolder = localPath.substring(0, localPath.lastIndexOf('/'));
		// localPath must contain a '/'; with none, substring(0, -1) throws.
		File folder = new File(localFolder);
		if (!folder.exists())
			folder.mkdirs();

		long startPos = 0;
		long fileSize = remoteFile.getSize();
		File localFile = new File(localPath);
		// An existing local file is resumed. With a remote size of 10000 and 4000 local bytes, the
		// transfer appends from 4000. A local file of 10000 bytes or more is deleted and fetched
		// again from 0.
		if (localFile.exists()) {
			startPos = localFile.length();
			if (startPos >= fileSize) {
				localFile.delete(); // restart
				startPos = 0;
			}
		}

		if (cancelRequested) {
			cancelRequested = false;
			if (listener != null) {
				listener.onDownloadStatus("FTP_DOWN_CANCEL", fileSize, 0, null);
			}
			disconnect();
			return false;
		}
		
		if (listener != null) {
			listener.onDownloadStatus("FTP_DOWN_LOADING", fileSize, 0,
					localFile.getName());
		}

		Log.i("FTP", "Download to " + localPath);

		long percent = 0;
		long stepSize = fileSize / 100;
		BufferedOutputStream out = new BufferedOutputStream(
				new FileOutputStream(localFile, true));
		ftpClient.setRestartOffset(startPos);
		BufferedInputStream in = new BufferedInputStream(
				ftpClient.retrieveFileStream(remoteFilePath));
		byte[] b = new byte[2048];
		long progress = startPos;
		int step = 0; // current progress step
		int read = 0;
		try {
			while ((read = in.read(b)) != -1 && !cancelRequested) {
				out.write(b, 0, read);
				progress += read;
				// Progress is checked only every 200 reads, at most about 400 KB with this buffer.
				step = (step + 1) % 200;
				if (step == 0) {
					// stepSize is one percent in bytes, and progress includes the resumed part.
					// For a 5,000,000-byte file, stepSize is 50,000, and 2,550,000 bytes gives 51.
					long percentN = (progress / stepSize);
					if (percentN != percent) {// progress change 1%
						percent = percentN;
						if (listener != null) {
							listener.onDownloadStatus("FTP_DOWN_LOADING", fileSize,
									progress, localFile.getName());
						}
					}
				}
			}
		} catch (IOException ex) {
			// A refused retrieve (no stream) or a dropped connection: the file and the connection
			// are closed before the error goes on.
			ftpClient.disconnect();
			in.close();
			out.close();
			throw ex;
		}

		if (listener != null) {
			listener.onDownloadStatus("FTP_DOWN_LOADING", fileSize, progress,
					localFile.getName());
		}

		out.flush();
		out.close();
		in.close();

		// A cancel deletes the whole local file, including bytes kept from an earlier attempt.
		// Otherwise completePendingCommand reads the server's closing reply, which decides between
		// FTP_DOWN_SUCCESS and FTP_DOWN_FAIL.
		boolean isOk = false;
		if (cancelRequested) {
			cancelRequested = false;
			if (localFile.exists()) {
				localFile.delete();
			}

			if (listener != null) {
				listener.onDownloadStatus("FTP_DOWN_CANCEL", fileSize, progress,
						localFile.getName());
			}
		} else if (ftpClient.completePendingCommand()) {
			if (listener != null) {
				listener.onDownloadStatus("FTP_DOWN_SUCCESS", fileSize,
						progress, localFile.getName());
			}
			isOk = true;
		} else {
			if (listener != null) {
				listener.onDownloadStatus("FTP_DOWN_FAIL", fileSize, progress,
						localFile.getName());
			}
		}

		disconnect();
		if (listener != null) {
			listener.onDownloadStatus("FTP_DISCONNECT_SUCCESS", 0, 0, null);
		}
		return isOk;
	}
	/**
	 * Not synchronized, so it can run while downloadFile holds the lock; listFiles and deleteFiles
	 * ignore the flag.
	 */
	public void cancel(){
		cancelRequested =  true;
	}
	
	/**
	 * Connects and logs in, binding to the wlan address when one is found.
	 *
	 * @throws IOException if the connection or the login is refused
	 */
	public void connect() throws IOException {
		// The greeting reply is checked before login, and passive mode, binary type and the root
		// folder are set only after a good login. Each failure closes the socket before throwing.
		ftpClient.setControlEncoding("UTF-8");
		InetAddress address = findWlanAddress();
		if (address != null) {
			// Binding to the wlan address with local port 0 sends the connection out from that
			// address on any free port.
			ftpClient.connect(CameraClient.cameraIp, CameraClient.ftpPort, address, 0);
		} else {
			ftpClient.connect(CameraClient.cameraIp, CameraClient.ftpPort);
		}
		int reply = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			ftpClient.disconnect();
			throw new IOException("connect fail: " + reply);
		} else {
			ftpClient.login(username, password);
			reply = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftpClient.disconnect();
				throw new IOException("login fail: " + reply);
			} else {
				ftpClient.enterLocalPassiveMode();//PASV
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				ftpClient.changeWorkingDirectory("/");// default path
			}
		}
	}

	/**
	 * Logs out and closes the connection.
	 *
	 * @throws IOException on a failed logout or close
	 */
	public void disconnect() throws IOException {
		if (ftpClient != null) {
			ftpClient.logout();
			ftpClient.disconnect();
		}
	}

	/**
	 * Returns the first IPv4 address found on an interface whose name starts with "wlan". Returns
	 * null when there is none or the listing throws.
	 */
	private static InetAddress findWlanAddress() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface
					.getNetworkInterfaces();
			if (nis != null) {
				while (nis.hasMoreElements()) {
					NetworkInterface ni = nis.nextElement();
					if (ni.getName().startsWith("wlan")) {
						Enumeration<InetAddress> eis = ni.getInetAddresses();
						if (eis != null) {
							while (eis.hasMoreElements()) {
								InetAddress ea = eis.nextElement();
								if (ea instanceof Inet4Address) {
									return ea;
								}
							}
						}
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * totalSize and downloaded are byte counts, 0 for connect, disconnect and lookup states.
	 * localPath carries only the file name.
	 */
	public interface DownloadListener {
		// totalSize=total File size
		// downloaded=already down size
		public void onDownloadStatus(String state, long totalSize,
				long downloaded, String localPath);
	}
	public interface DeleteListener{
		public void onDeleteProgress(int success, int failed);
	}
}
