package com.dalrorio.update;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one file to the camera as a multipart/form-data POST.
 */
class HttpUpload {

	static class UploadRequest {
		String url;
		/** The part's Content-Disposition line. */
		String header;
		/** Further part header lines, each ending with CRLF; may be empty. */
		String extra;
		InputStream stream;
	}

	static boolean send(File file, UploadRequest request) {
		try {
			request.stream = new FileInputStream(file);
		} catch (IOException e) {
			Log.e("HttpUpload", "can't read " + file + ": " + e);
			return false;
		}
		return send(request);
	}

	/**
	 * Sends request.stream and closes it. True when the camera answers 200.
	 */
	static boolean send(UploadRequest request) {
		String boundary = "----upload" + System.currentTimeMillis();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			String head = "--" + boundary + "\r\n" + request.header + "\r\n" + request.extra + "\r\n";
			out.write(head.getBytes("UTF-8"));
			byte[] buffer = new byte[8192];
			int count;
			while ((count = request.stream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			return conn.getResponseCode() == 200;
		} catch (IOException e) {
			Log.e("HttpUpload", "upload to " + request.url + " failed: " + e);
			return false;
		} finally {
			try {
				request.stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
