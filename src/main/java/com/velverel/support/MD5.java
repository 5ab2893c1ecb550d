/*
 * Computes a file's MD5 as hex text and compares it, ignoring case, with an expected sum; any read
 * or digest error gives null, which checkMD5Sum treats as a mismatch.
 */
package com.velverel.support;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {

	/**
	 * The file's MD5 as lower-case hex, or null when it cannot be read.
	 */
	public static String md5sum(String path) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(path);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			in.close();
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest()) {
				// %02x pads each byte to two digits, so 0x0a prints as 0a and the 16-byte digest
				// always becomes 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean checkMD5Sum(String path, String md5) {
		String sum = md5sum(path);
		return sum != null && sum.equalsIgnoreCase(md5);
	}
}
