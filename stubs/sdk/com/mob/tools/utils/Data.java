/* Stand-in for the maker's tools: digests, AES-128 and CRC32. */
package com.mob.tools.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Data {

	public static byte[] rawMD5(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String MD5(String text) {
		return toHex(rawMD5(text));
	}

	public static String MD5(File file) throws Throwable {
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream is = new FileInputStream(file);
		byte[] buf = new byte[8192];
		for (int n = is.read(buf); n > 0; n = is.read(buf)) {
			md.update(buf, 0, n);
		}
		is.close();
		return toHex(md.digest());
	}

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	public static byte[] AES128Encode(byte[] key, String text) throws Throwable {
		return aes(Cipher.ENCRYPT_MODE, key, text.getBytes("utf-8"));
	}

	public static byte[] AES128Decode(byte[] key, byte[] data) throws Throwable {
		return aes(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) throws Throwable {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}

	public static String CRC32(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return Long.toHexString(crc.getValue());
	}

}
