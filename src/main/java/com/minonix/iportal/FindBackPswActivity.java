/*
 * Shows a password-recovery web page in the common page layout. onCreate takes the title and the
 * address from getBarTitle and getPageUrl, which subclasses override to reuse this screen.
 */
package com.minonix.iportal;

import android.os.Bundle;

import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ViewUtil;
import com.minonix.iportal.util.constant.ConfigConstant;

/**
 * 找回密码页面
 */
public class FindBackPswActivity extends SudyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_page);
		ViewUtil.initCommonActionBar(this, getBarTitle(), backListener);
		SeuWebView webView = (SeuWebView) findViewById(R.id.web_page_webview);
		webView.loadUrl(getPageUrl());
	}

	protected String getBarTitle() {
		return "找回密码";
	}

	/**
	 * Zyful and Inner46 target types use the Zyful address; every other target uses
	 * FindBackPwd_URL.
	 */
	protected String getPageUrl() {
		return (Urls.TargetType == ConfigConstant.ClientType_zyful || Urls.TargetType == ConfigConstant.ClientType_Inner46) ? Urls.Zyful_Forget_Password_Url : Urls.FindBackPwd_URL;
	}
}
