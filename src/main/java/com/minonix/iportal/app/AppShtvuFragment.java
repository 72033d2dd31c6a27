/*
 * Builds an app center screen: a strip and drag-sortable grid of the user's collected apps on top,
 * and a category list with a tab strip below it. initApp either loads categories from the cache
 * (initData) or fetches the app list from the server (getAppFromNet). A fetch parses the reply
 * into CacheApp rows, and MyInsertDBTask replaces the cache table in the background before calling
 * initData again. initData hands the categories to getCollectApp, which reads each category's apps
 * from the database, rebuilds the shared collect list and notifies every adapter. Edit mode lives
 * in the static flag SeuMobileAppliaction.genAppEdit and is applied by initEditView, also when bus
 * events arrive between onResume and onPause. The static progressDialog, getAppHandler and
 * isNeedGetNet are shared by every instance of the fragment.
 */
package com.minonix.iportal.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.astuetz.ListViewTabStrip;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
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
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AppCategoryUtil;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.QueryNetListener;
import com.minonix.iportal.util.ReorderUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.constant.ConfigConstant;
import com.minonix.iportal.view.DragSortShtvuGridView;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.HorizontallShtvuListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppShtvuFragment extends SudyFragment {

	/**
	 * Handle of the latest app-list request. It is static and replaced on each getAppFromNet, so
	 * the progress dialog's cancel listener aborts whichever request is current.
	 */
	private static RequestHandle getAppHandler;
	/**
	 * Loaded from preferences in onCreateView and saved as true after every getCollectApp. It is
	 * set to false in initData when the cache yields no categories, which forces a network fetch.
	 */
	public static boolean isNeedGetNet;
	private static ProgressDialog progressDialog;
	/**
	 * Assigned only in getCollectApp; with 12 or more collected apps neither branch runs and the
	 * previous value stays.
	 */
	public static boolean isTwelve = false;
	private TextView appCompleteView;
	private ImageView searchView;
	private LinearLayout myApp;
	private LinearLayout myEditApp;
	private DragSortShtvuGridView dragSortShtvuGridView;
	private TextView remind;
	private ShtvuGridViewAdapter shtvuGridViewAdapter;
	private HorizontallShtvuListView horizontalListView;
	private ShtvuHorizontallAdapter shtvuHorizontallAdapter;
	private AppShtvuListAdapter appShtvuListAdapter;
	private ListView listView;
	private ListViewTabStrip indicator;

	/**
	 * The same list instance is given to AppShtvuListAdapter, so it is refilled in place with
	 * clear and addAll rather than replaced.
	 */
	private List<AppCategory> appCategoryData = new ArrayList<AppCategory>();
	/**
	 * Tab titles, one per category in appCategoryData order, rebuilt by getCollectApp and handed
	 * to the tab strip.
	 */
	private List<String> indicData = new ArrayList<String>();
	List<AppCategory> categoryList = new ArrayList<AppCategory>();

	private DBHelper dbHelper = null;
	private Dao<CacheApp, Long> cappDao;
	/**
	 * Sent as the paging start of the app-list request; it is only assigned here, so every request
	 * sends 0.
	 */
	private long beginIndex = 0;
	private List<CacheApp> collectApps = new ArrayList<CacheApp>();
	/**
	 * One list shared by the horizontal adapter, the grid adapter, the reorder listener and the
	 * list adapter. It must be changed in place so that all of them see the same rows.
	 */
	private List<CacheApp> shtvuCollectApps = new ArrayList<CacheApp>();
	/** 空视图 */
	private GifMovieView emptyView;
	private LinearLayout emptyLayout;
	private View line_view;
	// 应用中心的全局单例
	private static AppShtvuFragment appShtvuFragment;

	public static AppShtvuFragment newInstance() {
		appShtvuFragment = new AppShtvuFragment();
		return appShtvuFragment;
	}

	/**
	 * Lazily fetches the DBHelper singleton on first use and reuses it afterwards.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(activity);
		}
		return dbHelper;
	}

	/**
	 * Reacts to a drag in the grid. The adapter reorders first, then the collect list it was built
	 * with is passed to ReorderUtil, and finally the grid redraws.
	 */
	class ShtvuSpecialOnReorderListener implements
			DragSortShtvuGridView.OnReorderingListener {

		private ShtvuGridViewAdapter adapter;
		private List<CacheApp> collectData;

		public ShtvuSpecialOnReorderListener(ShtvuGridViewAdapter adapter,
				List<CacheApp> collectData) {
			this.adapter = adapter;
			this.collectData = collectData;
		}

		@Override
		public void onReordering(int fromPosition, int toPosition) {
			adapter.reorder(fromPosition, toPosition);
			ReorderUtil.getInstance().reorder(collectData);
			adapter.notifyDataSetChanged();
		}
	}

	// 用于从切换本标签的时候收藏应用列表
	@Subscribe
	public void onReciveChat(CollectAppEvent event) {
		// Type 1 re-reads each category's apps and the collect list from the database before
		// reapplying the view mode. Type 2 switches on edit mode. Any other type is ignored.
		if (event.type == 1) {
			getCollectApp();
			initEditView();
		} else if (event.type == 2) {
			// 顶部和底部改为长按编辑状态
			SeuMobileAppliaction.genAppEdit = true;
			initEditView();
		}

	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_shtvu_app, null);
		initActionBar();

		try {
			// On SQLException cappDao stays null; insertAppToDb and getDataFromNet fetch the DAO
			// again before using it.
			cappDao = getHelper().getCacheAppDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		emptyView = (GifMovieView) view.findViewById(R.id.gench_empty_view);
		emptyLayout = (LinearLayout) view.findViewById(R.id.gench_empty_layout);
		// For the suda target, a dialog whose cancel aborts the request. getAppHandler is read
		// when the cancel fires, not now, so a request started later is still the one cancelled.
		// Other targets show the loading animation in the empty layout until data arrives.
		if (Urls.TargetType == ConfigConstant.ClientType_suda) {
			progressDialog = CommonProgressDialog.createCommonProgressDialog(
					activity, progressDialog, "正在加载...", getAppHandler);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (getAppHandler != null) {
						getAppHandler.cancel(true);
					}

				}
			});
		} else {
			emptyView.setMovieResource(R.drawable.iportal_loading);
			emptyLayout.setVisibility(View.VISIBLE);
		}

		// Must be read before initApp, which branches on it.
		isNeedGetNet = PreferenceUtil.getInstance(activity).queryCacheSysBoolean(SeuMobileUtil.isNeedGetNet);

		myApp = (LinearLayout) view.findViewById(R.id.myApp);
		line_view = view.findViewById(R.id.line_view);
		myEditApp = (LinearLayout) view.findViewById(R.id.myEditApp);

		listView = (ListView) view.findViewById(R.id.app_list_sort);
		horizontalListView = (HorizontallShtvuListView) view
				.findViewById(R.id.shtvu_app);

		dragSortShtvuGridView = (DragSortShtvuGridView) view
				.findViewById(R.id.app_shtvu_fav);
		OverScrollDecoratorHelper.setUpOverScroll(listView);
		remind = (TextView) view.findViewById(R.id.remind);

		// getCollectApp, reached from here through callbacks, uses the adapters, tab strip and
		// edit views that are set up below.
		initApp();

		// appEditView comes from the fragment layout, while appCompleteView and searchView were
		// looked up in the action bar view by initActionBar, which has to run first.
		appEditView = (TextView) view.findViewById(R.id.edit_shtvu);
		appEditView.setOnClickListener(appEditViewListener);
		appCompleteView.setOnClickListener(appCompleteViewListener);

		searchView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,
						AppGenchSearchActivity.class);
				startActivity(intent);
			}
		});

		shtvuHorizontallAdapter = new ShtvuHorizontallAdapter(activity,
				shtvuCollectApps);
		horizontalListView.setAdapter(shtvuHorizontallAdapter);

		// The grid adapter receives the shared collect list for both list arguments.
		shtvuGridViewAdapter = new ShtvuGridViewAdapter(activity,
				shtvuCollectApps, 0,
				shtvuCollectApps);
		dragSortShtvuGridView.setAdapter(shtvuGridViewAdapter);
		dragSortShtvuGridView
				.setOnReorderingListener(new ShtvuSpecialOnReorderListener(
						shtvuGridViewAdapter, shtvuCollectApps));

		// A long press enables editing in the grid (not for the shtvu target). The posted
		// CollectAppEvent(2) reaches onReciveChat while this fragment is registered, which sets
		// genAppEdit and swaps the views. Returning true consumes the press, so no item click
		// follows.
		dragSortShtvuGridView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// 隐藏掉最后的"+"图标
						if (Urls.TargetType != ConfigConstant.ClientType_shtvu) {
							shtvuGridViewAdapter.notifyEditable(true);
							BusProvider.getInstance().post(new CollectAppEvent(2));
						}

						return true;
					}
				});
		// Taps are ignored in edit mode. position indexes shtvuCollectApps, including the trailing
		// "+" entry, which openCollectApp skips because it is marked last.
		dragSortShtvuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!SeuMobileAppliaction.genAppEdit) {
					CacheApp collectApp = shtvuCollectApps.get(position);
					openCollectApp(collectApp);
				}
			}
		});

		appShtvuListAdapter = new AppShtvuListAdapter(activity, appCategoryData);
		listView.setAdapter(appShtvuListAdapter);
		if (Urls.TargetType == ConfigConstant.ClientType_suda) {
			listView.setVerticalScrollBarEnabled(false);
		}

		indicator = (ListViewTabStrip) view.findViewById(R.id.fragment_app_gen);
		dynamicAddSkinView(indicator, "pstsIndicatorColorList",
				R.color.actionbar_bg_normal);
		dynamicAddSkinView(indicator, "pstsSelectedTextColorList",
				R.color.actionbar_bg_normal);
		// 16 dp converted to pixels for the current screen density.
		indicator.setTextSize(UICommonUtil.dp2px(activity, 16));

		// Returning true for every action consumes all touches on the strip before the list sees
		// them, so it neither scrolls nor reports item clicks.
		horizontalListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
				default:
					return true;// 禁止ListView进行滑动
				}
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means bus events are handled only while
		// the fragment is resumed.
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onDestroyView() {
		// Clears the index edit flag whenever this view is torn down.
		SeuMobileAppliaction.indexAppEdit = false;
		super.onDestroyView();
	}

	private void initApp() {
		// For target types 901 and 322 the first launch (isNeedGetNet false) goes to the network,
		// while later launches show the cached categories first, also with no network, and refresh
		// from the network afterwards in getCollectApp. Other targets always fetch, and only when a
		// network is available.
		if (Urls.TargetType == ConfigConstant.ClientType_suda
				|| Urls.TargetType == ConfigConstant.ClientType_hhu) {
			// A first launch with no network keeps the loading view as set in onCreateView.
			if (!isNeedGetNet && NetWorkHelper.isNetworkAvailable(activity)) {
				getAppFromNet();
			} else if (isNeedGetNet) {
				initData();
			}
		} else {
			if (NetWorkHelper.isNetworkAvailable(activity))
				getAppFromNet();
		}
	}

	private void initData() {
		// Categories are delivered asynchronously through queryDone rather than returned.
		AppCategoryUtil appCategoryUtil = new AppCategoryUtil(activity,
				0);
		appCategoryUtil
				.setQueryNetListener(new QueryNetListener<AppCategory>() {
					@Override
					public void queryDone(List<AppCategory> categorys) {
						// Trace: a cached launch (isNeedGetNet true) whose category query comes
						// back empty sets the flag to false and fetches. MyInsertDBTask then sees
						// the flag false and calls initData again. If that second query is empty
						// too, the final branch shows "no data", so the loop stops after one
						// fetch.
						if (categorys != null && categorys.size() > 0) {
							appCategoryData.clear();
							appCategoryData.addAll(categorys);
							indicData.clear();
							getCollectApp();
						} else if (isNeedGetNet) {
							isNeedGetNet = false;
							getAppFromNet();
						} else {
							// None after a network load, or a failed request: no data, and no
							// fetch again.
							emptyView.setMovieResource(R.drawable.no_data);
							cancleDialogProgress();
						}
					}
				});
		appCategoryUtil.queryCategorys();
	}

	private void getCollectApp() {
		indicData.clear();
		// One pass per category fills indicData and the category's child apps; the id -1 stands
		// for the collected-apps category.
		for (int i = 0; i < appCategoryData.size(); i++) {
			String name = appCategoryData.get(i).getName();
			indicData.add(name);

			int typeId = (int) (appCategoryData.get(i).getId());
			/**
			 * 查询app应用
			 */
			if (typeId != -1) {
				// The id is wrapped in commas in the pattern. A stored ",3,7," matches typeId 3
				// through '%,3,%' but not typeId 13 or 7x, and only rows with canEnter = 1 are
				// listed, in sort order.
				String sql = "select a.* from t_m_cacheapp a  where a.categoryIds like '%,"
						+ typeId
						+ ",%' and a.canEnter = 1  order by a.sort ;";
				List<CacheApp> typeApps = DBQueryUtil.list(sql, CacheApp.class);

				appCategoryData.get(i).setChildrenApps(typeApps);
			} else {// 查询收藏的应用
				List<CacheApp> typeApps = AppCollectUtil.listCollect();
				appCategoryData.get(i).setChildrenApps(typeApps);
			}
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Hides the loading or empty layout and reveals the collect area once data is in place.
		emptyLayout.setVisibility(View.GONE);
		myApp.setVisibility(View.VISIBLE);
		line_view.setVisibility(View.VISIBLE);
		// The remind text replaces the grid whenever the collect list has no items.
		dragSortShtvuGridView.setEmptyView(remind);
		listView.setSelection(0);
		List<CacheApp> rs = AppCollectUtil.listCollect();
		shtvuCollectApps.clear();
		shtvuCollectApps.addAll(rs);
		// The collect list is padded with one trailing entry of type 5 marked last whenever it
		// holds at most 11 apps; with 12 or more nothing is appended. isTwelve records whether
		// exactly 11 real apps are shown, so 11 real apps plus the trailing entry fill 12 cells.
		if (AppCollectUtil.listCollect().size() < 11) {
			// This entry is marked last so that openCollectApp ignores taps on it; the grid and
			// list adapters receive it like any other row.
			CacheApp app = new CacheApp();
			app.setType(5);
			app.setLast(true);
			app.setDownload(true);
			app.setIconUrl("2130838424");
			shtvuCollectApps.add(app);
			isTwelve = false;
		} else if (AppCollectUtil.listCollect().size() == 11) {
			CacheApp app = new CacheApp();
			app.setType(5);
			app.setLast(true);
			app.setDownload(true);
			app.setIconUrl("2130838424");
			shtvuCollectApps.add(app);
			isTwelve = true;
		}

		// All three adapters are notified after shtvuCollectApps is refilled, since they read that
		// shared list.
		shtvuGridViewAdapter.notifyDataSetChanged();
		shtvuHorizontallAdapter.notifyDataSetChanged();
		appShtvuListAdapter.setCollectData(shtvuCollectApps);
		appShtvuListAdapter.notifyDataSetChanged();

		// The tab strip gets its titles before it is linked to the list it scrolls.
		indicator.setData(indicData);
		indicator.setListView(listView);

		initEditView();

		// On a cached launch this background refresh starts after the cached data is shown.
		// Because isNeedGetNet stays true, MyInsertDBTask does not call initData, so the new rows
		// appear only on a later database read, such as a type 1 event or the next launch.
		if ((Urls.TargetType == ConfigConstant.ClientType_suda || Urls.TargetType == ConfigConstant.ClientType_hhu)
				&& isNeedGetNet && NetWorkHelper.isNetworkAvailable(activity)) {
			getAppFromNet();
		}
		// Saved after every display, so the next launch reads the cache first.
		PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isNeedGetNet, true);

	}

	/**
	 * Installs the custom action bar view and looks up appCompleteView and searchView from it;
	 * onCreateView calls this before wiring their listeners.
	 */
	private void initActionBar() {
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setBackgroundDrawable(activity.getResources().getDrawable(
				R.drawable.actionbar_bg_app));
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_app_shtvu);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.show();
		appCompleteView = (TextView) activity.findViewById(R.id.app_complete);
		searchView = (ImageView) activity.findViewById(R.id.search);

		RelativeLayout action_app_gen = (RelativeLayout) activity
				.findViewById(R.id.action_app_gen);
		dynamicAddSkinView(action_app_gen, "background",
				R.color.actionbar_bg_normal);

		LinearLayout right_actionbar_app = (LinearLayout) activity
				.findViewById(R.id.right_actionbar_app);
		dynamicAddSkinView(right_actionbar_app, "background", R.drawable.app_bg);

		// For the suda theme the skinned backgrounds are overridden with fixed colors, a red
		// search icon and title colors.
		if (SettingManager.getInitBarNum(activity) == ConfigConstant.DifferentThemeNum_IsSuda) {
			action_app_gen.setBackgroundColor(getResources().getColor(
					R.color.suda_bg));
			right_actionbar_app.setBackgroundColor(getResources().getColor(
					R.color.suda_bg));
			searchView.setImageResource(R.drawable.red_search);
			TextView textView = (TextView) activity
					.findViewById(R.id.app_default_title);
			textView.setTextColor(getResources().getColor(
					R.color.actionbar_bg_normal));
			appCompleteView.setTextColor(getResources().getColor(
					R.color.actionbar_bg_normal));
		}
	}

	// 点击进入编辑视图
	private View.OnClickListener appEditViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Entering edit mode only changes the static flag; initEditView then swaps the visible
			// layouts.
			SeuMobileAppliaction.genAppEdit = true;
			initEditView();
		}
	};

	private TextView appEditView;

	private View.OnClickListener appCompleteViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Leaving edit mode clears the same static flag that long press and bus events set.
			SeuMobileAppliaction.genAppEdit = false;
			initEditView();
		}
	};

	/**
	 * Both branches notify all three adapters so their item views can reflect the flag. Edit mode
	 * hides the collect area and tab strip and shows the edit area with the complete button.
	 */
	private void initEditView() {
		if (SeuMobileAppliaction.genAppEdit) {
			shtvuHorizontallAdapter.notifyDataSetChanged();
			shtvuGridViewAdapter.notifyDataSetChanged();
			appShtvuListAdapter.notifyDataSetChanged();
			myApp.setVisibility(View.GONE);
			indicator.setVisibility(View.GONE);
			myEditApp.setVisibility(View.VISIBLE);
			appCompleteView.setVisibility(View.VISIBLE);
		} else {
			shtvuHorizontallAdapter.notifyDataSetChanged();
			shtvuGridViewAdapter.notifyDataSetChanged();
			appShtvuListAdapter.notifyDataSetChanged();
			appCompleteView.setVisibility(View.GONE);
			myApp.setVisibility(View.VISIBLE);
			indicator.setVisibility(View.VISIBLE);
			myEditApp.setVisibility(View.GONE);
		}

	}

	/**
	 * 从网上获得应用
	 */
	private void getAppFromNet() {
		RequestParams params = new RequestParams();
		String url;
		// Logged-in users hit the regular URL and others the anonymous one; setNeedLogin follows
		// the same flag.
		if (MainActivity.isLogin) {
			url = Urls.Query_Index_App_URL;
		} else {
			url = Urls.Query_Index_App_Anony_URL;

		}
		params.put("beginIndex", beginIndex);
		// pageSize 0 together with beginIndex 0 is sent on every request.
		params.put("pageSize", 0);
		params.setNeedLogin(MainActivity.isLogin);
		getAppHandler = SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						emptyView.setMovieResource(R.drawable.no_data);
						cancleDialogProgress();

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							if (response != null) {
								// Only result "1" is treated as success; each item of data.ranks
								// becomes a CacheApp through JSONObjectUtil.
								if (response.getString("result").equals("1")) {
									JSONArray ranks = response.getJSONObject(
											"data").getJSONArray("ranks");
									final List<CacheApp> apps = new ArrayList<CacheApp>();
									for (int i = 0; i < ranks.length(); ++i) {
										JSONObject object = ranks
												.getJSONObject(i);
										final CacheApp app = JSONObjectUtil
												.analysisCacheApp(object);
										apps.add(app);
									}

									// The insert task also runs for an empty ranks array, so the
									// cache table is emptied while the empty view is shown
									// straight away.
									new MyInsertDBTask().execute(apps);
									if (apps != null && apps.size() == 0) {
										cancleDialogProgress();
										emptyLayout
												.setVisibility(View.VISIBLE);
										emptyView
												.setMovieResource(R.drawable.no_data);
									}

								} else {
									emptyView.setMovieResource(R.drawable.no_data);
									cancleDialogProgress();
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
								// Reached only for a non-null response after parsing has not
								// thrown.
								super.onSuccess(statusCode, headers, response);
							}
						} catch (Exception e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});

	}

	/**
	 * 向数据库中插入新请求到的应用信息
	 * 
	 * @param apps
	 *            插入appj的List
	 */
	private void insertAppToDb(List<CacheApp> apps) {
		// Runs on the AsyncTask background thread. Every cached row is deleted and then each
		// fetched app is written; an SQLException part way keeps the rows written before it.
		try {
			cappDao = getHelper().getCacheAppDao();
			cappDao.executeRaw("delete from t_m_cacheapp");
			for (CacheApp app : apps) {
				cappDao.createOrUpdate(app);
			}

		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	class MyInsertDBTask extends AsyncTask<Object, Integer, List<CacheApp>> {

		@SuppressWarnings("unchecked")
		@Override
		protected List<CacheApp> doInBackground(Object... params) {
			// params[0] must be the List<CacheApp> passed to execute in getAppFromNet.
			List<CacheApp> apps = (List<CacheApp>) params[0];
			try {
				insertAppToDb(apps);
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			return apps;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<CacheApp> result) {
			// Runs on the main thread, so initData may touch views. For suda and hhu targets the
			// reload happens only on a first-launch fetch; otherwise the fetch was a background
			// refresh of the cache.
			if (Urls.TargetType == ConfigConstant.ClientType_suda
					|| Urls.TargetType == ConfigConstant.ClientType_hhu) {
				if (!isNeedGetNet) {
					initData();
				}
			} else {
				initData();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onDestroy() {
		// Resets the static edit flag so that a later instance starts outside edit mode.
		SeuMobileAppliaction.genAppEdit = false;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
	}

	/**
	 * Lets callers outside this fragment leave edit mode and restore the normal layout.
	 */
	public void recoverAppEdit() {
		SeuMobileAppliaction.genAppEdit = false;
		initEditView();
	}

	/** **********************从网上获取具体应用************************ */

	private CacheApp testapp;
	/**
	 * Written by openCollectApp and read by getDataFromNet both for the request and, in the reply,
	 * to look up the cached row.
	 */
	long appId = 0;

	/**
	 * An app whose test version JSON carries an id is first refreshed from the server by that id;
	 * others, also those with no test version, open straight from the cached record. A test
	 * version that is not valid JSON ends in the catch, and nothing opens. The trailing "+" entry
	 * opens nothing.
	 */
	private void openCollectApp(final CacheApp app) {
		if (app != null && !app.isLast()) {
			try {
				// An empty test version becomes "{}", which parses with no id. A value {"id":"42"}
				// gives appId 42; a non-numeric id makes Long.parseLong throw, which is caught
				// below.
				JSONObject obj = new JSONObject(TextUtils.isEmpty(app.getTestVersion()) ? "{}" : app.getTestVersion());
				if (obj.has("id")) {
					appId = Long.parseLong(obj.getString("id"));
					getDataFromNet();
				} else {
					AppCollectUtil appCollectUtil = AppCollectUtil
							.getInstance(activity);
					appCollectUtil.open(app);
					shtvuGridViewAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

		}
	}

	private void getDataFromNet() {
		RequestParams params = new RequestParams();
		// The server is asked for the details of the single app identified by appId.
		params.put("id", appId);
		SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONObject object = response
											.getJSONObject("data");
									try {
										dbHelper = getHelper();
										cappDao = dbHelper.getCacheAppDao();
										// Looks up the cached row with the same id. When none
										// exists, a new CacheApp is filled from the reply, and in
										// this method the result is not written back to the table.
										testapp = cappDao.queryForId(appId);
									} catch (SQLException e1) {
										e1.printStackTrace();
										SeuLogUtil.error(e1);
									}
									if (testapp == null) {
										testapp = new CacheApp();
									}
									// Fields from the reply's data object are copied onto the
									// record before it is opened.
									JSONObjectUtil.setApp(object, testapp);

									AppCollectUtil appCollectUtil = AppCollectUtil
											.getInstance(activity);
									appCollectUtil.open(testapp);
									shtvuGridViewAdapter.notifyDataSetChanged();

								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						// Called for null responses too, unlike the handler in getAppFromNet.
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * progressDialog is created only for the suda target in onCreateView; for other targets this
	 * does nothing.
	 */
	private void cancleDialogProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
