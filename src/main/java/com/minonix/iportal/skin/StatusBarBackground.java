package com.minonix.iportal.skin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Paints the status bar of an activity in one colour: through the window on 5.0 and later, and
 * on 4.4 with a translucent status bar over a coloured view of the bar's height.
 */
public class StatusBarBackground {
	private static final String TAG_STATUS_BAR_VIEW = "StatusBarBackground";

	private final Activity activity;
	private final int color;

	public StatusBarBackground(Activity activity, int color) {
		this.activity = activity;
		this.color = color;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setStatusBarbackColor() {
		Window window = activity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// setStatusBarColor has no effect while the translucent flag is set, and the colour is
			// drawn only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			ViewGroup decorView = (ViewGroup) window.getDecorView();
			// The tagged view is reused, so calling this again recolours the view instead of
			// stacking another one.
			View statusBarView = decorView.findViewWithTag(TAG_STATUS_BAR_VIEW);
			if (statusBarView == null) {
				statusBarView = new View(activity);
				statusBarView.setTag(TAG_STATUS_BAR_VIEW);
				// Added at the top of the decor view, as high as the status bar. The height is 0
				// if the dimension is not found.
				decorView.addView(statusBarView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight()));
			}
			statusBarView.setBackgroundColor(color);
			// Content starts below the bar instead of under it.
			decorView.findViewById(android.R.id.content).setFitsSystemWindows(true);
		}
	}

	private int getStatusBarHeight() {
		int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the resource does not exist.
		return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
	}
}
