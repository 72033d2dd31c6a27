package com.minonix.iportal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks an app package into its folder.
 */
public class ZipUtil {

	/** Unpacks every entry of zipFile under outPath, creating the folders it needs. */
	public static void UnZipFolder(File zipFile, String outPath) throws Exception {
		File outDir = new File(outPath);
		if (!outDir.exists()) {
			outDir.mkdirs();
		}
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(outDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				File parent = target.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				OutputStream out = new FileOutputStream(target);
				try {
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
