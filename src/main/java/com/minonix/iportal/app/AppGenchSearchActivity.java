/*
 * Search screen built on the add-app list: a tap on the search button sends the trimmed keyword to
 * the inherited loadApps, and blank input sends nothing.
 */
package com.minonix.iportal.app;

import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ViewUtil;

/**
 * 应用搜索：按关键字查找应用，可添加到我的应用或直接打开（列表与添加应用相同）
 */
public class AppGenchSearchActivity extends AppAddActivity {

	@Override
	protected void initScreen() {
		ViewUtil.initCommonActionBar(this, "搜索应用", backListener);
		// Cleared so no message shows before the first search.
		emptyView.setText("");
		final EditText keywordView = (EditText) findViewById(R.id.app_list_keyword);
		findViewById(R.id.app_list_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyword = keywordView.getText().toString().trim();
				if (keyword.length() > 0) {
					searchApps(keyword);
				}
			}
		});
	}

	/**
	 * Picks the logged-in or anonymous search URL from MainActivity.isLogin and passes the message
	 * shown when nothing matches.
	 */
	private void searchApps(String keyword) {
		emptyView.setText("正在搜索...");
		RequestParams params = new RequestParams();
		params.put("keyword", keyword);
		loadApps(MainActivity.isLogin ? Urls.Query_Apps_Like_URL : Urls.Query_Apps_Like_Anony_URL, params, "没有找到相关应用");
	}
}
