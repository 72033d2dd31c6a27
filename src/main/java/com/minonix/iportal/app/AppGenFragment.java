/*
 * App center tab: a draggable grid of collected apps above all apps grouped by category. With
 * network, the index app list is fetched and InsertTask writes it over the cache app table before
 * initData runs. Without network, or on any failure, initData uses the table as it is. initData
 * reloads the collection, queries categories, fills each category from the table by SQL, and draws
 * the sections. The shared SeuMobileAppliaction.genAppEdit flag controls edit mode: it hides the
 * add cell, shows delete marks, and makes taps remove non-fixed apps.
 */
package com.minonix.iportal.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileAppliaction;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.CollectAppEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppCategoryUtil;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.QueryNetListener;
import com.minonix.iportal.util.ReorderUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.DragReorderListener;
import com.minonix.iportal.view.DragSortGenGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用中心：我的应用（可拖动排序、删除）与按分类列出的全部应用
 */
public class AppGenFragment extends SudyFragment {

	private DragSortGenGridView gridView;
	private LinearLayout categoryLayout;
	private TextView emptyView;
	private TextView completeView;
	private LayoutInflater inflater;

	/**
	 * Collected apps in their stored order; reordering and the grid both work on this list.
	 */
	private List<CacheApp> collectApps = new ArrayList<CacheApp>();
	/**
	 * What the grid shows: collectApps, plus one trailing add cell outside edit mode. Grid
	 * positions index into this list.
	 */
	private List<CacheApp> gridApps = new ArrayList<CacheApp>();
	/**
	 * Parallel to categoryApps: categoryApps.get(i) holds the apps of categorys.get(i).
	 */
	private List<AppCategory> categorys = new ArrayList<AppCategory>();
	private List<List<CacheApp>> categoryApps = new ArrayList<List<CacheApp>>();
	private AppGridAdapter gridAdapter;

	public static AppGenFragment newInstance() {
		return new AppGenFragment();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_app_gen, null);
		initActionBar();
		gridView = (DragSortGenGridView) view.findViewById(R.id.app_gen_grid);
		categoryLayout = (LinearLayout) view.findViewById(R.id.app_gen_categories);
		emptyView = (TextView) view.findViewById(R.id.app_gen_empty);

		gridAdapter = new AppGridAdapter();
		gridView.setAdapter(gridAdapter);
		gridView.setOnReorderingListener(new DragSortGenGridView.OnReorderingListener() {
			@Override
			public void onReordering(int oldPosition, int newPosition) {
				// Drags that involve the add cell's position, which lies past the collected apps,
				// are ignored.
				if (oldPosition >= collectApps.size() || newPosition >= collectApps.size()) {
					return;
				}
				// Moving position 0 to 2 in [A,B,C] removes A to give [B,C], then inserts it at 2
				// to give [B,C,A]. The new order is saved through ReorderUtil and the grid is
				// redrawn.
				CacheApp app = collectApps.remove(oldPosition);
				collectApps.add(newPosition, app);
				ReorderUtil.getInstance().reorder(collectApps);
				refreshGrid();
			}
		});
		gridView.setDragReorderListener(0, new DragReorderListener() {
			@Override
			public void onItemClicked(int position) {
				// Positions outside gridApps are ignored.
				if (position < 0 || position >= gridApps.size()) {
					return;
				}
				CacheApp app = gridApps.get(position);
				// The trailing add cell opens the add screen.
				if (app.isLast()) {
					startActivity(new Intent(activity, AppAddActivity.class));
				} else if (SeuMobileAppliaction.genAppEdit) {
					if (!AppCollectUtil.isFixed(app)) {
						AppCollectUtil.delete(app);
						// After a delete, the grid and the category buttons are both redrawn, so
						// the removed app's row offers "添加" again.
						loadCollect();
						showCategorys();
					}
				} else {
					AppCollectUtil.getInstance(activity).open(app);
				}
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The long press changes nothing here. It posts type 2 on the bus, and
				// onCollectApp, registered while resumed, turns on edit mode.
				BusProvider.getInstance().post(new CollectAppEvent(2));
				return true;
			}
		});

		// Without network, the grid and categories come from the current table contents.
		if (NetWorkHelper.isNetworkAvailable(activity)) {
			getAppFromNet();
		} else {
			initData();
		}
		return view;
	}

	private void initActionBar() {
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_app_shtvu);
		actionBar.show();
		// Registers the custom bar's background with the host activity's skin.
		dynamicAddSkinView(activity.findViewById(R.id.action_app_gen), "background", R.color.actionbar_bg_normal);
		completeView = (TextView) activity.findViewById(R.id.app_complete);
		completeView.setVisibility(View.GONE);
		completeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recoverAppEdit();
			}
		});
		activity.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, AppGenchSearchActivity.class));
			}
		});
	}

	@Subscribe
	public void onCollectApp(CollectAppEvent event) {
		// Type 2 turns on edit mode. Any other type, such as the 1 posted by AppAddActivity,
		// reloads the collection and redraws the categories.
		if (event.type == 2) {
			SeuMobileAppliaction.genAppEdit = true;
			completeView.setVisibility(View.VISIBLE);
			refreshGrid();
		} else {
			loadCollect();
			showCategorys();
		}
	}

	public void recoverAppEdit() {
		SeuMobileAppliaction.genAppEdit = false;
		completeView.setVisibility(View.GONE);
		refreshGrid();
	}

	private void getAppFromNet() {
		RequestParams params = new RequestParams();
		params.put("beginIndex", 0);
		params.put("pageSize", 0);
		params.setNeedLogin(MainActivity.isLogin);
		String url = MainActivity.isLogin ? Urls.Query_Index_App_URL : Urls.Query_Index_App_Anony_URL;
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// On failure, the local table is used as it is.
				initData();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.getString("result").equals("1")) {
						// Here the app list sits under data.ranks, not as a flat data array.
						JSONArray ranks = response.getJSONObject("data").getJSONArray("ranks");
						List<CacheApp> apps = new ArrayList<CacheApp>();
						for (int i = 0; i < ranks.length(); i++) {
							apps.add(JSONObjectUtil.analysisCacheApp(ranks.getJSONObject(i)));
						}
						// The database writes run off the main thread, and initData reads the
						// table only after they finish.
						new InsertTask().execute(apps);
					} else {
						initData();
					}
				} catch (Exception e) {
					SeuLogUtil.error(e);
					initData();
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private class InsertTask extends AsyncTask<List<CacheApp>, Integer, Void> {
		@Override
		protected Void doInBackground(List<CacheApp>... params) {
			try {
				DBHelper helper = DBHelper.getInstance(activity);
				// The whole table is cleared before the new list is written, so apps the server no
				// longer sends drop out of the categories. An error part way through is logged and
				// leaves the table partly filled.
				helper.getCacheAppDao().executeRaw("delete from t_m_cacheapp");
				for (CacheApp app : params[0]) {
					helper.getCacheAppDao().createOrUpdate(app);
				}
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The task can outlive the fragment, so initData, which touches views, runs only while
			// the fragment is attached.
			if (isAdded()) {
				initData();
			}
		}
	}

	private void initData() {
		loadCollect();
		AppCategoryUtil categoryUtil = new AppCategoryUtil(activity, 0);
		categoryUtil.setQueryNetListener(new QueryNetListener<AppCategory>() {
			@Override
			public void queryDone(List<AppCategory> list) {
				// Categories can arrive after the fragment is detached.
				if (!isAdded()) {
					return;
				}
				categorys.clear();
				categoryApps.clear();
				if (list != null) {
					for (AppCategory category : list) {
						// The pattern needs commas on both sides of the id: category 3 matches an
						// app whose categoryIds contains ",3,", such as ",13,3,", but not one
						// holding only ",13,". Only apps with canEnter 1 are listed, ordered by
						// sort.
						String sql = "select a.* from t_m_cacheapp a  where a.categoryIds like '%," + category.getId()
								+ ",%' and a.canEnter = 1  order by a.sort ;";
						categorys.add(category);
						categoryApps.add(DBQueryUtil.list(sql, CacheApp.class));
					}
				}
				// Drawn even when the list is null; the empty view then shows.
				showCategorys();
			}
		});
		categoryUtil.queryCategorys();
	}

	private void loadCollect() {
		// Rebuilt from AppCollectUtil each time, so it always follows the stored order.
		collectApps.clear();
		List<CacheApp> list = AppCollectUtil.listCollect();
		if (list != null) {
			collectApps.addAll(list);
		}
		refreshGrid();
	}

	private void refreshGrid() {
		gridApps.clear();
		gridApps.addAll(collectApps);
		// The add cell is a dummy CacheApp marked as last. It is never saved, and taps and the
		// adapter recognise it only through isLast.
		if (!SeuMobileAppliaction.genAppEdit) {
			CacheApp add = new CacheApp();
			add.setType(5);
			add.setLast(true);
			add.setDownload(true);
			add.setName("添加");
			gridApps.add(add);
		}
		gridAdapter.notifyDataSetChanged();
	}

	private void showCategorys() {
		categoryLayout.removeAllViews();
		// The empty view depends on the number of categories, not on how many apps they hold.
		emptyView.setVisibility(categorys.size() == 0 ? View.VISIBLE : View.GONE);
		emptyView.setText("暂无应用");
		for (int i = 0; i < categorys.size(); i++) {
			TextView title = (TextView) inflater.inflate(R.layout.item_screen_section, categoryLayout, false);
			title.setText(categorys.get(i).getName());
			categoryLayout.addView(title);
			List<CacheApp> apps = categoryApps.get(i);
			// A category with a null app list shows only its title.
			if (apps == null) {
				continue;
			}
			for (final CacheApp app : apps) {
				View row = inflater.inflate(R.layout.item_screen_app_row, categoryLayout, false);
				ImageLoader.getInstance().displayImage(app.getIconUrl(), (ImageView) row.findViewById(R.id.app_row_icon));
				((TextView) row.findViewById(R.id.app_row_name)).setText(app.getName());
				((TextView) row.findViewById(R.id.app_row_desc)).setText(app.getDescription());
				TextView action = (TextView) row.findViewById(R.id.app_row_action);
				// Read for each row at draw time; after a save, the whole section is redrawn so
				// the button flips.
				final boolean collected = AppCollectUtil.query(app) != null;
				action.setText(collected ? "已添加" : "添加");
				action.setEnabled(!collected);
				action.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppCollectUtil.save(app);
						loadCollect();
						showCategorys();
					}
				});
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppCollectUtil.getInstance(activity).open(app);
					}
				});
				categoryLayout.addView(row);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Events are received only while the tab is resumed, so events posted while it is paused
		// are missed. Reloading the collection below catches up.
		BusProvider.getInstance().register(this);
		// 从添加、搜索页返回时刷新我的应用
		loadCollect();
		// Categories are redrawn only once they have loaded, so their buttons reflect apps
		// collected on other screens.
		if (categorys.size() > 0) {
			showCategorys();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onDestroy() {
		// Edit mode is a static flag, so it is reset here; otherwise a later instance would start
		// in edit mode.
		SeuMobileAppliaction.genAppEdit = false;
		super.onDestroy();
	}

	private class AppGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return gridApps.size();
		}

		@Override
		public Object getItem(int position) {
			return gridApps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are recycled; the icon, name and delete mark are all set again below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_screen_app, parent, false);
			}
			CacheApp app = gridApps.get(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.app_item_icon);
			if (app.isLast()) {
				icon.setImageResource(R.drawable.screens_app_add);
			} else {
				ImageLoader.getInstance().displayImage(app.getIconUrl(), icon);
			}
			((TextView) convertView.findViewById(R.id.app_item_name)).setText(app.getName());
			View delete = convertView.findViewById(R.id.app_item_delete);
			// The delete mark shows only in edit mode, and never on the add cell or on fixed apps.
			delete.setVisibility(SeuMobileAppliaction.genAppEdit && !app.isLast() && !AppCollectUtil.isFixed(app)
					? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
