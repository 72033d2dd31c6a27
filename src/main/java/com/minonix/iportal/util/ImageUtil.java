package com.minonix.iportal.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Loading, shrinking and Base64 coding of pictures.
 */
public class ImageUtil {
	/** The longest side of a picture read by readBitmapAutoSize. */
	private static final int AUTO_SIZE = 400;

	/**
	 * Shows a picture in the view through the image loader. uri may be "http://..." or
	 * "drawable://<id>".
	 */
	public static void showNetWorkRoundImage(String uri, ImageView imageView, DisplayImageOptions options) {
		ImageLoader.getInstance().displayImage(uri, imageView, options);
	}

	/**
	 * The picture file, shrunk so that its longest side is at most AUTO_SIZE pixels; a file that is no picture
	 * gives a small plain one.
	 */
	public static Bitmap readBitmapAutoSize(String path) throws FileNotFoundException {
		// decodeFile returns null for a missing file, which would otherwise become the grey
		// placeholder.
		if (!new File(path).exists()) {
			throw new FileNotFoundException(path);
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Only the sizes are read, no pixels. A file that is no picture leaves them negative, so
		// sample stays 1.
		BitmapFactory.decodeFile(path, bounds);
		int longest = Math.max(bounds.outWidth, bounds.outHeight);
		int sample = 1;
		// sample is the largest power of two that keeps the longest side at or above AUTO_SIZE.
		// For 3000 px it is 4, giving 750 px, and the scaling below brings that to 400.
		while (longest / (sample * 2) >= AUTO_SIZE) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			// not a picture (a document): a small plain thumbnail
			bitmap = Bitmap.createBitmap(AUTO_SIZE / 8, AUTO_SIZE / 8, Bitmap.Config.RGB_565);
			bitmap.eraseColor(Color.LTGRAY);
		}
		longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longest > AUTO_SIZE) {
			float scale = (float) AUTO_SIZE / longest;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			// createScaledBitmap may return the same object, and recycling it would destroy the
			// result.
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		return bitmap;
	}

	/** The picture as Base64 JPEG text, or "" for no picture. */
	public static String imgToBase64(Bitmap bitmap) {
		if (bitmap == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG drops transparency. NO_WRAP gives one line without breaks.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * The picture that Base64 text holds, or null. When dirPath and fileName are both given the
	 * decoded bytes are also written to that file.
	 */
	public static Bitmap base64ToBitmap(String base64, String dirPath, String fileName) {
		try {
			// Bad Base64 throws IllegalArgumentException and gives null. The file is written
			// before decoding, so bytes that are no picture are still saved while null is
			// returned.
			byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
			if (dirPath != null && dirPath.length() > 0 && fileName != null && fileName.length() > 0) {
				File dir = new File(dirPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				FileOutputStream out = new FileOutputStream(new File(dir, fileName));
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			SeuLogUtil.error(e);
			return null;
		}
	}

	/**
	 * Downloads the picture at url with the app's session cookies and decodes it, or null; blocks,
	 * so never on the main thread.
	 */
	public static Bitmap UrlToBitmap(String url) {
		try {
			HttpResponse response = SeuHttpClient.getClient().getHttpClient().execute(new HttpGet(url));
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return null;
			}
			// The body is consumed even for a non-200 reply, so the connection can be reused.
			byte[] bytes = EntityUtils.toByteArray(entity);
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			SeuLogUtil.error(e);
			return null;
		}
	}
}
