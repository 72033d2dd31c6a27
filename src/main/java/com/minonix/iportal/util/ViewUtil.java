package com.minonix.iportal.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.constant.ConfigConstant;

/**
 * Sizes of views that follow the screen, and the common title bar (actionbar_common_two).
 */
public class ViewUtil {
	/** The bottom tab bar's height: 1/12 of the screen height, at least 48dp. */
	public static void setFooterViewHeight(View footerView) {
		int minHeight = UICommonUtil.dp2px(footerView.getContext(), 48);
		// Example: a 1920 px screen gives 160 px; at density 3 the 48 dp minimum is 144 px, so 160
		// is used.
		int height = Math.max(minHeight, SeuMobileUtil.getScreenHeight(footerView.getContext()) / 12);
		ViewGroup.LayoutParams params = footerView.getLayoutParams();
		// Existing params keep their type, so settings that belong to the parent's layout survive;
		// only the height changes.
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		} else {
			params.height = height;
		}
		footerView.setLayoutParams(params);
	}

	/**
	 * The title bar of a screen: skinned background, the title, no right button; the left button runs
	 * leftListener, or is hidden when leftListener is null. Returns the bar's view.
	 */
	public static View initCommonActionBar(SudyActivity<?, ?> activity, CharSequence title, View.OnClickListener leftListener) {
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// The custom view must be set before getCustomView returns the bar to fill in.
		actionBar.setCustomView(R.layout.actionbar_common_two);
		View bar = actionBar.getCustomView();
		activity.dynamicAddSkinEnableView(bar.findViewById(R.id.action_common_two), "background", R.color.actionbar_bg_normal);
		if (leftListener == null) {
			// INVISIBLE keeps the button's space in the layout, unlike GONE.
			bar.findViewById(R.id.left_actionbar_base).setVisibility(View.INVISIBLE);
		} else {
			bar.findViewById(R.id.left_actionbar_base).setOnClickListener(leftListener);
		}
		bar.findViewById(R.id.right_actionbar_base).setVisibility(View.INVISIBLE);
		((TextView) bar.findViewById(R.id.title_actionbar_base)).setText(title);
		return bar;
	}

	/** The title bar of a main-screen tab: no back button, the action bar shown. */
	public static void initTabActionBar(SudyActivity<?, ?> activity, CharSequence title) {
		ActionBar actionBar = activity.getSupportActionBar();
		// Set before the bar is built, so a tab screen never shows the up arrow.
		actionBar.setDisplayHomeAsUpEnabled(false);
		initCommonActionBar(activity, title, null);
		// Shown last, after the bar has been filled in.
		actionBar.show();
	}

	/**
	 * The title bar of the contact and friend cards: back button with its own skin, and the red-on-white
	 * colours when the bar setting (SettingManager.getInitBarNum) is 0.
	 */
	public static void initCardActionBar(SudyActivity<?, ?> activity, int titleResId, View.OnClickListener backListener) {
		ActionBar actionBar = activity.getSupportActionBar();
		// The custom view is set before the display flags and before getCustomView reads it.
		actionBar.setCustomView(R.layout.actionbar_common_two);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		View view = actionBar.getCustomView();

		TextView title = (TextView) view.findViewById(R.id.title_actionbar_base);
		title.setText(titleResId);
		View actionCommon = view.findViewById(R.id.action_common_two);
		activity.dynamicAddSkinEnableView(actionCommon, "background", R.color.actionbar_bg_normal);
		View left = view.findViewById(R.id.left_actionbar_base);
		left.setOnClickListener(backListener);
		// The back button gets its own skinned background, separate from the bar's.
		activity.dynamicAddSkinEnableView(left, "background", R.drawable.app_bg);
		view.findViewById(R.id.right_actionbar_base).setVisibility(View.INVISIBLE);
		// These colours are set after the skin views are registered, so they take over from the
		// skinned backgrounds here.
		if (SettingManager.getInitBarNum(activity) == ConfigConstant.DifferentThemeNum_IsSuda) {
			actionCommon.setBackgroundColor(activity.getResources().getColor(R.color.suda_bg));
			left.setBackgroundColor(activity.getResources().getColor(R.color.suda_bg));
			((ImageView) view.findViewById(R.id.leftFun_actionbar_base)).setImageResource(R.drawable.red_back);
			// The normal bar colour is used for the title text, on the light bar background.
			title.setTextColor(activity.getResources().getColor(R.color.actionbar_bg_normal));
		}
	}
}
