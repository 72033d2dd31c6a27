package com.minonix.iportal.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks an app package into its folder.
 */
public class ZipUtil {

	/** Unpacks every entry of zipFile under outPath, creating the folders it needs. */
	public static void UnZipFolder(File zipFile, String outPath) throws Exception {
		// The output folder is created first, so an archive holding only files still has somewhere
		// to go.
		File outDir = new File(outPath);
		if (!outDir.exists()) {
			outDir.mkdirs();
		}
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			// getNextEntry moves past the rest of the previous entry; the loop ends when it
			// returns null.
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(outDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				FileUtil.write(in, target);
			}
		} finally {
			// Closing the zip stream also closes the file stream under it.
			in.close();
		}
	}
}
