package com.minonix.iportal.util;

import java.security.MessageDigest;

/**
 * MD5 digests as 32 lower-case hex digits.
 */
public class MdUtil {

	public static String MD5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return hex(md.digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			SeuLogUtil.error(e);
			// Any failure, a null text included, gives "" and never null.
			return "";
		}
	}

	/** Bytes as lower-case hex digits, two per byte. */
	public static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking after the shift keeps negative bytes in range: 0xAB gives "ab".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/** The device key sent to the servers: the MD5 of the device serial. */
	public static String MD5_key(String serial) {
		return MD5(serial);
	}
}
