package com.dalrorio.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a bundled update that was encrypted with AES under a 16-character key.
 */
public class FileCrypto {

	/**
	 * Writes the plain bytes of in to out and closes both.
	 */
	public static void decrypt(InputStream in, OutputStream out, String key) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
			InputStream plain = new CipherInputStream(in, cipher);
			byte[] buffer = new byte[1024];
			int count;
			while ((count = plain.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			plain.close();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		} finally {
			in.close();
			out.close();
		}
	}
}
