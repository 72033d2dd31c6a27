/*
 * Opens a link passed from a message in an in-app web view under a custom action bar. onCreate
 * reads the linkUrls extra, inflates the layout, sets up the bar and then loads the URL.
 * initActionBar hides the stock home, logo and title parts and shows a back area with an empty
 * title. For one configured theme it also recolours the bar and swaps the back icon.
 */
package com.minonix.iportal.msg.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.constant.ConfigConstant;

public class MsgLinkUrlsActivity extends SudyActivity {
	private SeuWebView seuWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String linkUrl = this.getIntent().getStringExtra("linkUrls");
		setContentView(R.layout.activity_msg_link);
		initActionBar();
		seuWebView = (SeuWebView) findViewById(R.id.msg_link);
		// A missing or empty extra leaves the web view blank rather than loading anything.
		if (null != linkUrl && linkUrl.length() > 0) {
			seuWebView.loadUrl(linkUrl);
		}
	}

	private void initActionBar() {
		// The activity field and backListener are not declared in this class, so they come from
		// SudyActivity.
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setCustomView(R.layout.actionbar_common_two);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		View customView = actionBar.getCustomView();
		LinearLayout leftActionBarBase = (LinearLayout) customView.findViewById(R.id.left_actionbar_base);
		// Tapping the left area runs backListener.
		leftActionBarBase.setOnClickListener(backListener);
		dynamicAddSkinEnableView(leftActionBarBase, "background", R.drawable.app_bg);
		TextView titleBarBase = (TextView) customView.findViewById(R.id.title_actionbar_base);
		titleBarBase.setText("");

		long initBarNum = SettingManager.getInitBarNum(activity);
		// Only when the stored bar setting equals DifferentThemeNum_IsSuda are the bar, both side
		// areas and the title recoloured and the back icon swapped to red_back; any other value
		// keeps the layout's own look.
		if (initBarNum == ConfigConstant.DifferentThemeNum_IsSuda) {

			RelativeLayout action_common_two = (RelativeLayout) customView.findViewById(R.id.action_common_two);
			action_common_two.setBackgroundColor(getResources().getColor(R.color.suda_bg));
			leftActionBarBase.setBackgroundColor(getResources().getColor(R.color.suda_bg));
			// This icon is looked up in the activity's view tree rather than in customView like
			// the other bar views.
			ImageView leftFun_actionbar_base = (ImageView) findViewById(R.id.leftFun_actionbar_base);
			leftFun_actionbar_base.setImageResource(R.drawable.red_back);

			titleBarBase.setTextColor(getResources().getColor(R.color.actionbar_bg_normal));

			LinearLayout right_actionbar_base = (LinearLayout) customView.findViewById(R.id.right_actionbar_base);
			right_actionbar_base.setBackgroundColor(getResources().getColor(R.color.suda_bg));
		}
	}
}
