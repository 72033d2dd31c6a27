package com.minonix.iportal.my;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;

/**
 * 编辑个人资料的网页（EditShtvuUserAttribute_URL）
 */
public class ShtvuEditUserDetailActivity extends SudyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_page);
		initActionBar("编辑资料");
		SeuWebView webView = (SeuWebView) findViewById(R.id.web_page_webview);
		webView.loadUrl(Urls.EditShtvuUserAttribute_URL);
	}

	private void initActionBar(String title) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_common_two);
		View bar = actionBar.getCustomView();
		dynamicAddSkinEnableView(bar.findViewById(R.id.action_common_two), "background", R.color.actionbar_bg_normal);
		bar.findViewById(R.id.left_actionbar_base).setOnClickListener(backListener);
		bar.findViewById(R.id.right_actionbar_base).setVisibility(View.INVISIBLE);
		((TextView) bar.findViewById(R.id.title_actionbar_base)).setText(title);
	}
}
