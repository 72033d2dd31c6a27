package com.minonix.iportal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.minonix.iportal.util.SeuWebView;

/**
 * 登录前修改信息/新生查询页面：打开extra "editUrl"，页面关闭时把结果作为"webViewResult"返回
 */
public class EditLoginInfoActivity extends SudyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_page);
		initActionBar(getIntent().getStringExtra("title"));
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
