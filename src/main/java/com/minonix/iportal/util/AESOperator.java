package com.minonix.iportal.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) for the credentials kept on the device; the cipher text is Base64.
 */
public class AESOperator {
	private static final String KEY = "iportal-localkey";
	private static final String IV = "iportal-local-iv";
	private static AESOperator instance;

	private AESOperator() {
	}

	public static synchronized AESOperator getInstance() {
		if (instance == null) {
			instance = new AESOperator();
		}
		return instance;
	}

	private Cipher cipher(int mode) throws Exception {
		// A new Cipher is made on each call, so calls on different threads share no cipher state.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Key and IV must each be 16 bytes in UTF-8. Changing either makes text already stored
		// undecryptable, and decrypt then returns null.
		cipher.init(mode, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(IV.getBytes("UTF-8")));
		return cipher;
	}

	/** The Base64 cipher text of text, or null when text is null or cannot be encrypted. */
	public String encrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
			// NO_WRAP gives a single line; decrypt decodes with the same flag.
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (Exception e) {
			SeuLogUtil.error(e);
			return null;
		}
	}

	/** The plain text, or null when nothing is stored ("") or the text is not ours. */
	public String decrypt(String text) {
		// "" is treated as nothing stored.
		if (text == null || text.length() == 0) {
			return null;
		}
		try {
			// Text made with another key, or text that is not Base64, throws and ends as null.
			byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
			return new String(decrypted, "UTF-8");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			return null;
		}
	}
}
