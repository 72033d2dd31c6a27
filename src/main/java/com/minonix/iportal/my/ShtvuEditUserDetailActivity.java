/*
 * Loads the web page for editing the profile into a SeuWebView under the common action bar, in
 * place of the native edit form.
 */
package com.minonix.iportal.my;

import android.os.Bundle;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ViewUtil;

/**
 * 编辑个人资料的网页（EditShtvuUserAttribute_URL）
 */
public class ShtvuEditUserDetailActivity extends SudyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_page);
		ViewUtil.initCommonActionBar(this, "编辑资料", backListener);
		SeuWebView webView = (SeuWebView) findViewById(R.id.web_page_webview);
		// No parameters are added; the page URL is taken straight from Urls.
		webView.loadUrl(Urls.EditShtvuUserAttribute_URL);
	}
}
