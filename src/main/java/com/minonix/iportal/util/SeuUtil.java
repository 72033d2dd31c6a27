package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minonix.iportal.view.GifMovieView;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Small helpers shared by the screens.
 */
public class SeuUtil {
	/** The app's package name, used to look resources up by name. */
	public static final String SUDY_TAG = "com.minonix.iportal";

	public static void hideActionBar(Activity activity) {
		if (activity instanceof SherlockFragmentActivity) {
			com.actionbarsherlock.app.ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
			if (bar != null) {
				bar.hide();
			}
		} else if (activity.getActionBar() != null) {
			activity.getActionBar().hide();
		}
	}

	/**
	 * Puts a GifMovieView playing gifRes beside the list, as the view the list shows while it is
	 * empty, and returns it so the caller can change its picture.
	 */
	public static GifMovieView setListEmptyView(Context context, ListView listView, int gifRes) {
		GifMovieView emptyView = new GifMovieView(context);
		emptyView.setScaleType(ImageView.ScaleType.CENTER);
		emptyView.setMovieResource(gifRes);
		// Starts hidden; ListView.setEmptyView shows it only while the adapter is empty.
		emptyView.setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) listView.getParent();
		// A list without a parent gets the empty view set but not attached, so it never appears.
		if (parent != null) {
			parent.addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		listView.setEmptyView(emptyView);
		return emptyView;
	}

	/** Shows a help page over the whole screen; a tap on it closes it. */
	public static void addJustHelpPage(Activity activity, int layoutId) {
		final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// Inflated against the decor view for its layout params but not attached; addView below
		// attaches it.
		final View page = LayoutInflater.from(activity).inflate(layoutId, decor, false);
		// Clickable so taps on the help page do not reach the screen underneath.
		page.setClickable(true);
		page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decor.removeView(page);
			}
		});
		decor.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Shows a help page once per install: the persist-sys boolean prefKey records that it has been
	 * shown.
	 */
	public static void addHelpPage(Activity activity, int layoutId, String prefKey) {
		PreferenceUtil pref = PreferenceUtil.getInstance(activity);
		if (pref.queryPersistSysBoolean(prefKey)) {
			return;
		}
		// Saved before showing, so the page counts as shown even if the activity closes at once.
		pref.savePersistSys(prefKey, true);
		addJustHelpPage(activity, layoutId);
	}

	/** Empties the WebView's caches, so pages of updated apps are loaded again. */
	public static void clearWebviewCache(Context context) {
		context.deleteDatabase("webview.db");
		context.deleteDatabase("webviewCache.db");
		// Each location belongs to a different WebView storage layout; clearFiles skips the ones
		// that do not exist.
		clearFiles(new File(context.getCacheDir(), "webviewCache"));
		clearFiles(new File(context.getCacheDir(), "org.chromium.android_webview"));
		File dataDir = context.getFilesDir().getParentFile();
		if (dataDir != null) {
			clearFiles(new File(dataDir, "app_webview" + File.separator + "Cache"));
		}
	}

	/** Deletes the file, or the folder with everything in it. */
	public static void clearFiles(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// Children are deleted first, because File.delete fails on a folder that is not empty.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					clearFiles(child);
				}
			}
		}
		// Failures are ignored; what cannot be deleted stays.
		file.delete();
	}

	public static void copyFile(File source, File target) throws IOException {
		FileUtil.copyFile(source, target);
	}

	public static String changeBtoKb(long size) {
		return FileUtil.changeBtoKb(size);
	}

	/** The device's address: the Wi-Fi one, else the first IPv4 address that is not loopback. */
	public static String getIp(Context context) {
		String ip = NetWorkHelper.getWifiIp(context);
		// Relies on getWifiIp returning "" rather than null when there is no Wi-Fi address.
		if (ip.length() > 0) {
			return ip;
		}
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		// "" when no address is found or the interfaces cannot be read.
		return "";
	}

	/** A phone number with its middle hidden: "13812345678" becomes "138****5678". */
	public static String getMobileHideStyle(String mobile) {
		if (mobile == null || mobile.length() == 0) {
			return mobile;
		}
		int length = mobile.length();
		StringBuilder sb = new StringBuilder();
		// Seven or more characters keep the first 3 and last 4, so exactly 7 come back unchanged:
		// "1234567" stays "1234567".
		if (length >= 7) {
			sb.append(mobile.substring(0, 3));
			for (int i = 3; i < length - 4; i++) {
				sb.append('*');
			}
			sb.append(mobile.substring(length - 4));
		} else {
			// Shorter numbers keep only the first character: "12345" becomes "1****". Null and ""
			// come back as given.
			sb.append(mobile.charAt(0));
			for (int i = 1; i < length; i++) {
				sb.append('*');
			}
		}
		return sb.toString();
	}

	/** The address of a chat or album resource (a picture, sound or file) on the IM server. */
	public static String analyzeFileUrl(String resId, String ownerId) {
		return Urls.GET_RESOURCE_URL + "?resId=" + resId + "&ownerId=" + ownerId;
	}

	/** The address of the thumbnail of a chat or album picture on the IM server. */
	public static String analyzeThumbUrl(String resId, String ownerId) {
		return Urls.GET_RESOURCE_THUMB_URL + "?resId=" + resId + "&ownerId=" + ownerId;
	}

	/**
	 * The activity's screen, shrunk and blurred, as a background; a dimmed colour when the
	 * screen has not been laid out yet.
	 */
	public static Drawable blur(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// One eighth of the screen: 1080x1920 gives a 135x240 bitmap, and the 1/8 scale below
		// draws the whole view into it.
		int width = view.getWidth() / 8;
		int height = view.getHeight() / 8;
		// Before layout the size is 0, and createBitmap rejects a zero size.
		if (width <= 0 || height <= 0) {
			return new ColorDrawable(Color.argb(0xcc, 0x33, 0x33, 0x33));
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(1f / 8, 1f / 8);
		view.draw(canvas);
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// Three passes of a 5x5 box (radius 2) give a smoother blur than one pass.
		for (int pass = 0; pass < 3; pass++) {
			pixels = boxBlur(pixels, width, height, 2);
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return new BitmapDrawable(activity.getResources(), bitmap);
	}

	private static int[] boxBlur(int[] in, int width, int height, int radius) {
		int[] out = new int[in.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int a = 0, r = 0, g = 0, b = 0, count = 0;
				// Near the edges fewer neighbours are averaged; count is never 0 because the pixel
				// itself is always included.
				for (int dy = -radius; dy <= radius; dy++) {
					int yy = y + dy;
					if (yy < 0 || yy >= height) {
						continue;
					}
					for (int dx = -radius; dx <= radius; dx++) {
						int xx = x + dx;
						if (xx < 0 || xx >= width) {
							continue;
						}
						int c = in[yy * width + xx];
						a += Color.alpha(c);
						r += Color.red(c);
						g += Color.green(c);
						b += Color.blue(c);
						count++;
					}
				}
				out[y * width + x] = Color.argb(a / count, r / count, g / count, b / count);
			}
		}
		return out;
	}
}
