/*
 * Searches news articles by title keyword and lists the matching titles; tapping a title opens
 * that article's detail screen. The search button sends the keyword to the search endpoint, and a
 * successful reply refills two parallel lists: the article objects and the titles the list view
 * shows. The list's empty view doubles as a status line for searching, failure and no-result
 * messages. Each item tap reads the article at the same index and copies its fields into the
 * detail Intent.
 */
package com.minonix.iportal.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻搜索：按关键字搜索文章，点击打开文章详情
 */
public class NewsArticleSearchActivity extends SudyActivity {

	/**
	 * Parallel to titles: index i in titles, which the adapter shows, is article i here, so
	 * onItemClick can use the list position directly; both lists are cleared and refilled
	 * together.
	 */
	private List<JSONObject> articles = new ArrayList<JSONObject>();
	private List<String> titles = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_list);
		ViewUtil.initCommonActionBar(this, "搜索新闻", backListener);
		final EditText keywordView = (EditText) findViewById(R.id.app_list_keyword);
		keywordView.setHint("输入新闻标题关键字");
		findViewById(R.id.app_list_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyword = keywordView.getText().toString().trim();
				// An empty or whitespace-only keyword sends no request, so the previous results
				// stay on screen.
				if (keyword.length() > 0) {
					search(keyword);
				}
			}
		});
		ListView listView = (ListView) findViewById(R.id.app_list_view);
		emptyView = (TextView) findViewById(R.id.app_list_empty);
		// The empty view starts blank so nothing shows before the first search; it is visible only
		// while titles is empty.
		emptyView.setText("");
		listView.setEmptyView(emptyView);
		// The adapter wraps the titles list itself, so after titles is mutated only
		// notifyDataSetChanged is needed to redraw.
		adapter = new ArrayAdapter<String>(this, R.layout.item_screen_text, titles);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject a = articles.get(position);
				Intent i = new Intent(NewsArticleSearchActivity.this, ArticleDetailNoExtraActivity.class);
				// The opt getters return 0 or an empty string for a missing field instead of
				// throwing, so an article lacking, for example, siteId still opens with siteId 0.
				i.putExtra("articleId", a.optLong("id"));
				i.putExtra("siteId", a.optLong("siteId"));
				i.putExtra("articleUrl", a.optString("articleUrl"));
				i.putExtra("articleTitle", a.optString("title"));
				i.putExtra("commentNeedConfirm", a.optInt("isNeedConfirm"));
				i.putExtra("commentState", a.optInt("commentState"));
				startActivity(i);
			}
		});
	}

	private void search(String keyword) {
		emptyView.setText("正在搜索...");
		RequestParams params = new RequestParams();
		params.put("keyword", keyword);
		SeuHttpClient.getClient().post(Urls.SEARCH_ARTICLE_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				emptyView.setText("搜索失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// Only result "1" replaces the list; any other result leaves earlier results
					// shown. A missing result or data key throws a JSONException, which is logged
					// below.
					if (response != null && response.getString("result").equals("1")) {
						JSONArray data = response.getJSONArray("data");
						// Both lists are cleared before the loop, so a new search replaces old
						// results and does not append to them.
						articles.clear();
						titles.clear();
						for (int i = 0; i < data.length(); i++) {
							JSONObject a = data.getJSONObject(i);
							articles.add(a);
							titles.add(a.optString("title"));
						}
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
				// This text is set after every successful reply, but it only appears when the list
				// is empty, because it is the list's empty view.
				emptyView.setText("没有找到相关新闻");
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
