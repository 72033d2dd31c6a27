package com.minonix.iportal;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;

/**
 * 找回密码页面
 */
public class FindBackPswActivity extends SudyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_page);
		initActionBar("找回密码");
		SeuWebView webView = (SeuWebView) findViewById(R.id.web_page_webview);
		webView.loadUrl((Urls.TargetType == 316 || Urls.TargetType == 46) ? Urls.Zyful_Forget_Password_Url : Urls.FindBackPwd_URL);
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
