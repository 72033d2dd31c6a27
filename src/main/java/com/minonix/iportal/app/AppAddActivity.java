/*
 * Lists apps fetched from the server and lets the user add them to the collection. onCreate wires
 * the list to AppRowAdapter and then calls initScreen, which is protected so that a subclass can
 * change the setup. loadApps replaces the list with the server's answer and sets the empty text.
 * Adding stores the app in the cache app table, saves it as collected, and posts
 * CollectAppEvent(1) so the app center reloads. It then redraws the rows, whose buttons read the
 * collected state again.
 */
package com.minonix.iportal.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.CollectAppEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 添加应用：列出应用，添加到我的应用
 */
public class AppAddActivity extends SudyActivity {

	private List<CacheApp> apps = new ArrayList<CacheApp>();
	private AppRowAdapter adapter;
	/**
	 * Protected for subclasses. Its text follows the load state, and the ListView shows it only
	 * while the list is empty.
	 */
	protected TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_list);
		ListView listView = (ListView) findViewById(R.id.app_list_view);
		emptyView = (TextView) findViewById(R.id.app_list_empty);
		// ListView shows this view whenever the adapter has no rows, including while the first
		// load is running.
		listView.setEmptyView(emptyView);
		adapter = new AppRowAdapter();
		listView.setAdapter(adapter);
		initScreen();
	}

	/**
	 * 标题栏与搜索栏；添加应用不搜索，直接加载全部应用
	 */
	protected void initScreen() {
		ViewUtil.initCommonActionBar(this, "添加应用", backListener);
		// The search bar stays hidden, so this screen shows only the full list.
		findViewById(R.id.app_list_search_bar).setVisibility(View.GONE);
		getAppsFromNet();
	}

	private void getAppsFromNet() {
		RequestParams params = new RequestParams();
		// The same paging pair that AppGenFragment sends for its full list.
		params.put("beginIndex", 0);
		params.put("pageSize", 0);
		// Logged-in and anonymous users query different addresses. The empty text shows when the
		// answer holds no apps.
		loadApps(MainActivity.isLogin ? Urls.Query_Apps_URL : Urls.Query_Apps_Anony_URL, params, "暂无应用");
	}

	/**
	 * 查询应用列表，结果替换列表内容；完成后空列表显示emptyText
	 */
	protected void loadApps(String url, RequestParams params, final String emptyText) {
		// The need-login flag follows the current login state and overrides anything the caller
		// set.
		params.setNeedLogin(MainActivity.isLogin);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// The failure text stays until a later successful answer sets emptyText.
				emptyView.setText("加载失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.getString("result").equals("1")) {
						JSONArray data = response.getJSONArray("data");
						// The list is replaced only on result "1"; other answers keep the old
						// rows.
						apps.clear();
						for (int i = 0; i < data.length(); i++) {
							apps.add(JSONObjectUtil.analysisCacheApp(data.getJSONObject(i)));
						}
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					SeuLogUtil.error(e);
				}
				// Set on every success, even when result is not "1", so an error answer shows
				// emptyText rather than the failure text.
				emptyView.setText(emptyText);
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private void addApp(CacheApp app) {
		try {
			// A database error is only logged. The app is still saved as collected, so the button
			// state follows AppCollectUtil rather than the table.
			DBHelper.getInstance(this).getCacheAppDao().createOrUpdate(app);
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		AppCollectUtil.save(app);
		// Type 1 makes AppGenFragment reload its collection and category buttons; only type 2
		// means edit mode there.
		BusProvider.getInstance().post(new CollectAppEvent(1));
		// Redraws the rows so the added app's button turns to "已添加" and is disabled.
		adapter.notifyDataSetChanged();
	}

	private class AppRowAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view and listener is reset below for the new position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_screen_app_row, parent, false);
			}
			final CacheApp app = apps.get(position);
			ImageLoader.getInstance().displayImage(app.getIconUrl(), (ImageView) convertView.findViewById(R.id.app_row_icon));
			((TextView) convertView.findViewById(R.id.app_row_name)).setText(app.getName());
			((TextView) convertView.findViewById(R.id.app_row_desc)).setText(app.getDescription());
			TextView action = (TextView) convertView.findViewById(R.id.app_row_action);
			// The collected state is queried for each row on each draw.
			boolean collected = AppCollectUtil.query(app) != null;
			action.setText(collected ? "已添加" : "添加");
			action.setEnabled(!collected);
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addApp(app);
				}
			});
			// Tapping the row outside the button opens the app.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppCollectUtil.getInstance(AppAddActivity.this).open(app);
				}
			});
			return convertView;
		}
	}
}
