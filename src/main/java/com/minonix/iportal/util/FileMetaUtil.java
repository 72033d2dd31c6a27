/*
 * Reads the file once, feeding every byte to a whole-file MD5 while copying the first and last
 * part bytes aside, then hashes those two copies separately.
 */
package com.minonix.iportal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件签名：整个文件、头部和尾部（各 1024 字节）的 MD5，服务器据此判断文件是否已上传
 */
public class FileMetaUtil {
	private static final int PART_SIZE = 1024;

	public static class FileMeta {
		private String md5;
		private String header;
		private String tail;

		public String getMd5() {
			return md5;
		}

		public String getHeader() {
			return header;
		}

		public String getTail() {
			return tail;
		}
	}

	public static FileMeta getFileMeta(File file) {
		FileMeta meta = new FileMeta();
		long length = file.length();
		// Files shorter than 1024 bytes use their whole length for both ends: a 300-byte file
		// gives head and tail equal to the whole file, so both hashes match.
		int part = (int) Math.min(PART_SIZE, length);
		byte[] head = new byte[part];
		byte[] tail = new byte[part];
		try {
			MessageDigest full = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long position = 0;
				int read;
				while ((read = in.read(buffer)) != -1) {
					full.update(buffer, 0, read);
					for (int i = 0; i < read; i++, position++) {
						if (position < part) {
							head[(int) position] = buffer[i];
						}
						// The tail starts at length - part: for a 5000-byte file it holds bytes
						// 3976 to 4999 at tail indices 0 to 1023.
						if (position >= length - part) {
							tail[(int) (position - (length - part))] = buffer[i];
						}
					}
				}
			} finally {
				in.close();
			}
			meta.md5 = MdUtil.hex(full.digest());
			meta.header = MdUtil.hex(MessageDigest.getInstance("MD5").digest(head));
			meta.tail = MdUtil.hex(MessageDigest.getInstance("MD5").digest(tail));
		} catch (IOException e) {
			SeuLogUtil.error(e);
		} catch (NoSuchAlgorithmException e) {
			SeuLogUtil.error(e);
		}
		// After a read error all three fields stay null.
		return meta;
	}
}
