package com.minonix.iportal.util;

import android.view.View;
import android.view.ViewGroup;

import com.minonix.iportal.ui.common.UICommonUtil;

/**
 * Sizes of views that follow the screen.
 */
public class ViewUtil {
	/** The bottom tab bar's height: 1/12 of the screen height, at least 48dp. */
	public static void setFooterViewHeight(View footerView) {
		int minHeight = UICommonUtil.dp2px(footerView.getContext(), 48);
		int height = Math.max(minHeight, SeuMobileUtil.getScreenHeight(footerView.getContext()) / 12);
		ViewGroup.LayoutParams params = footerView.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		} else {
			params.height = height;
		}
		footerView.setLayoutParams(params);
	}
}
