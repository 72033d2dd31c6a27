/*
 * Shows the service terms. onCreate sets up the page and asks Zyful_Server_Term_Url for the
 * address of the terms page. When result is "1", the "data" field is loaded into the web view. Any
 * other answer or a JSON error leaves the page blank, and no empty view is shown.
 */
package com.minonix.iportal;

import android.os.Bundle;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ViewUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务协议：Zyful_Server_Term_Url返回协议页面地址，在页面中展示
 */
public class SudaServiceActivity extends SudyActivity {

	private SeuWebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_page);
		ViewUtil.initCommonActionBar(this, "服务协议", backListener);
		webView = (SeuWebView) findViewById(R.id.web_page_webview);
		// Only onSuccess is overridden, so a failed request is handled by the parent handler
		// alone.
		SeuHttpClient.getClient().post(Urls.Zyful_Server_Term_Url, new RequestParams(), new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.getString("result").equals("1")) {
						webView.loadUrl(response.getString("data"));
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
