/*
 * Converts between dp, sp and pixels using the display's density, rounding to the nearest whole
 * pixel.
 */
package com.minonix.iportal.ui.common;

import android.content.Context;

/**
 * Unit conversions by the display's density.
 */
public class UICommonUtil {

	public static int dp2px(Context context, int dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds the result: at density 1.5, 7 dp gives 10.5 + 0.5
		// = 11 px.
		return (int) (dp * scale + 0.5f);
	}

	public static int px2dp(Context context, int px) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5f);
	}

	public static int sp2px(Context context, int sp) {
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * scale + 0.5f);
	}
}
