/*
 * Decides once, in the constructor, whether the window has a translucent status bar on API 19 and
 * up. If it does, a hidden view as tall as the status bar is added at the top of the decor view.
 * The setters then show or colour that view, and do nothing when it was never created. The
 * translucent flag must already be set on the window when the manager is built, because it is read
 * only then.
 */
package com.minonix.iportal.view;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Paints a coloured view behind a translucent status bar, so the bar takes the app's colour.
 * The view is only laid under the bar when the window is translucent there (Android 4.4 and
 * up).
 */
public class SystemBarTintManager {

	private final SystemBarConfig config;
	/**
	 * Stays false below API 19 or without the translucent flag, and every setter checks it because
	 * statusBarTintView is null in that case.
	 */
	private boolean statusBarAvailable;
	private View statusBarTintView;

	public SystemBarTintManager(Activity activity) {
		Window win = activity.getWindow();
		ViewGroup decorViewGroup = (ViewGroup) win.getDecorView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WindowManager.LayoutParams winParams = win.getAttributes();
			statusBarAvailable = (winParams.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
		}
		config = new SystemBarConfig(activity.getResources());
		if (statusBarAvailable) {
			statusBarTintView = new View(activity);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, config.getStatusBarHeight());
			params.gravity = Gravity.TOP;
			statusBarTintView.setLayoutParams(params);
			// Hidden until setStatusBarTintEnabled(true) is called.
			statusBarTintView.setVisibility(View.GONE);
			decorViewGroup.addView(statusBarTintView);
		}
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		if (statusBarAvailable) {
			statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	public void setStatusBarTintColor(int color) {
		if (statusBarAvailable) {
			statusBarTintView.setBackgroundColor(color);
		}
	}

	public SystemBarConfig getConfig() {
		return config;
	}

	/**
	 * The system bar sizes of the device.
	 */
	public static class SystemBarConfig {

		private final int statusBarHeight;

		private SystemBarConfig(Resources res) {
			int height = 0;
			// Looks the dimension up by name in the android package; if it is not found the id is
			// 0 and the height stays 0.
			int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				height = res.getDimensionPixelSize(resourceId);
			}
			statusBarHeight = height;
		}

		public int getStatusBarHeight() {
			return statusBarHeight;
		}
	}
}
