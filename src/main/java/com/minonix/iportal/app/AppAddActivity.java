package com.minonix.iportal.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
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
	private TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_list);
		initActionBar("添加应用");
		findViewById(R.id.app_list_search_bar).setVisibility(View.GONE);
		ListView listView = (ListView) findViewById(R.id.app_list_view);
		emptyView = (TextView) findViewById(R.id.app_list_empty);
		listView.setEmptyView(emptyView);
		adapter = new AppRowAdapter();
		listView.setAdapter(adapter);
		getAppsFromNet();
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

	private void getAppsFromNet() {
		RequestParams params = new RequestParams();
		params.put("beginIndex", 0);
		params.put("pageSize", 0);
		params.setNeedLogin(MainActivity.isLogin);
		String url = MainActivity.isLogin ? Urls.Query_Apps_URL : Urls.Query_Apps_Anony_URL;
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				emptyView.setText("加载失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.getString("result").equals("1")) {
						JSONArray data = response.getJSONArray("data");
						apps.clear();
						for (int i = 0; i < data.length(); i++) {
							apps.add(JSONObjectUtil.analysisCacheApp(data.getJSONObject(i)));
						}
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					SeuLogUtil.error(e);
				}
				emptyView.setText("暂无应用");
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private void addApp(CacheApp app) {
		try {
			DBHelper.getInstance(this).getCacheAppDao().createOrUpdate(app);
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		AppCollectUtil.save(app);
		BusProvider.getInstance().post(new CollectAppEvent(1));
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
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_screen_app_row, parent, false);
			}
			final CacheApp app = apps.get(position);
			ImageLoader.getInstance().displayImage(app.getIconUrl(), (ImageView) convertView.findViewById(R.id.app_row_icon));
			((TextView) convertView.findViewById(R.id.app_row_name)).setText(app.getName());
			((TextView) convertView.findViewById(R.id.app_row_desc)).setText(app.getDescription());
			TextView action = (TextView) convertView.findViewById(R.id.app_row_action);
			boolean collected = AppCollectUtil.query(app) != null;
			action.setText(collected ? "已添加" : "添加");
			action.setEnabled(!collected);
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addApp(app);
				}
			});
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
