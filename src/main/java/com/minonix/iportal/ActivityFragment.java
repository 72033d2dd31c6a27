/*
 * Shows a tab whose page address comes from the server. onCreateView inflates the shared web tab
 * layout, sets the bar title, then posts to the address from getPageUrl. An answer with result "1"
 * loads its "data" field into the web view. Any other answer, a JSON error or a failed request
 * shows the empty view instead. Subclasses change only getBarTitle and getPageUrl.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
 * 活动首页：加载MAIN_ACTIVITY_URL返回的页面
 */
public class ActivityFragment extends SudyFragment {

	private SeuWebView webView;
	private TextView emptyView;

	public static ActivityFragment newInstance() {
		return new ActivityFragment();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, which is why the lint warning is suppressed; the returned
		// view is attached by the fragment host.
		View view = inflater.inflate(R.layout.fragment_web_tab, null);
		ViewUtil.initTabActionBar(activity, getBarTitle());
		webView = (SeuWebView) view.findViewById(R.id.web_tab_webview);
		emptyView = (TextView) view.findViewById(R.id.web_tab_empty);
		// The request runs on each view creation, so a recreated tab view fetches the page address
		// again.
		loadPageUrl(getPageUrl());
		return view;
	}

	protected String getBarTitle() {
		return "活动";
	}

	protected String getPageUrl() {
		return Urls.MAIN_ACTIVITY_URL;
	}

	private void loadPageUrl(String url) {
		// The request carries no form fields.
		SeuHttpClient.getClient().post(url, new RequestParams(), new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				emptyView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.getString("result").equals("1")) {
						emptyView.setVisibility(View.GONE);
						webView.loadUrl(response.getString("data"));
					} else {
						emptyView.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					emptyView.setVisibility(View.VISIBLE);
					SeuLogUtil.error(e);
				}
				// The parent handler runs after the views are updated, and also after the JSON
				// error path.
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
