/*
 * Opens the page from the "editUrl" extra under the "title" extra. When the page closes itself,
 * its result JSON goes back as "webViewResult" with RESULT_OK and the activity finishes. Leaving
 * through the back listener sets no result here.
 */
package com.minonix.iportal;

import android.content.Intent;
import android.os.Bundle;

import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.ViewUtil;

/**
 * 登录前修改信息/新生查询页面：打开extra "editUrl"，页面关闭时把结果作为"webViewResult"返回
 */
public class EditLoginInfoActivity extends SudyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_page);
		ViewUtil.initCommonActionBar(this, getIntent().getStringExtra("title"), backListener);
		SeuWebView webView = (SeuWebView) findViewById(R.id.web_page_webview);
		webView.addCloseListener(new SeuWebView.CloseListener() {
			@Override
			public boolean onClose(String resultJson) {
				Intent data = new Intent();
				data.putExtra("webViewResult", resultJson);
				setResult(RESULT_OK, data);
				finish();
				return true;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("editUrl"));
	}
}
