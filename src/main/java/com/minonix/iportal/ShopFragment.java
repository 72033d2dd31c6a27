package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商城：加载MAIN_SHOP_URL返回的页面
 */
public class ShopFragment extends SudyFragment {

	private SeuWebView webView;
	private TextView emptyView;

	public static ShopFragment newInstance() {
		return new ShopFragment();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_web_tab, null);
		initActionBar();
		webView = (SeuWebView) view.findViewById(R.id.web_tab_webview);
		emptyView = (TextView) view.findViewById(R.id.web_tab_empty);
		loadPageUrl();
		return view;
	}

	private void initActionBar() {
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_common_two);
		actionBar.show();
		View bar = actionBar.getCustomView();
		dynamicAddSkinView(bar.findViewById(R.id.action_common_two), "background", R.color.actionbar_bg_normal);
		bar.findViewById(R.id.left_actionbar_base).setVisibility(View.INVISIBLE);
		bar.findViewById(R.id.right_actionbar_base).setVisibility(View.INVISIBLE);
		((TextView) bar.findViewById(R.id.title_actionbar_base)).setText("商城");
	}

	private void loadPageUrl() {
		SeuHttpClient.getClient().post(Urls.MAIN_SHOP_URL, new RequestParams(), new SudyJsonHttpResponseHandler() {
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
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
