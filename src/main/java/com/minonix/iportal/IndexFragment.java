/*
 * Builds the home screen from local data plus one server request. showApps lays out the home apps
 * in rows of COLUMNS. showCards adds a titled web view card for each stored home component.
 * showComApps lists the apps that offer components and marks those already added as cards. The
 * component app list is fetched once per view creation; the other sections are rebuilt from
 * storage on every onResume. Edit mode lives in the shared SeuMobileAppliaction.indexAppEdit flag:
 * a long press turns it on, and while it is on, tapping a non-fixed app removes it from the home
 * page.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.ComponetAppOpenUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页：首页应用、首页卡片（应用组件），以及可添加卡片的应用
 */
public class IndexFragment extends SudyFragment {

	/**
	 * Number of apps per row in the home app grid.
	 */
	private static final int COLUMNS = 4;

	private LayoutInflater inflater;
	private LinearLayout appsLayout;
	private LinearLayout cardsLayout;
	private LinearLayout comAppsLayout;
	private TextView emptyView;
	/**
	 * Filled only by getComponentAppsFromNet; it stays empty until the answer arrives and is kept
	 * across onResume.
	 */
	private List<CacheApp> comApps = new ArrayList<CacheApp>();
	/** 无卡片首页（IndexNoCardFragment）只显示首页应用 */
	protected boolean withCards = true;

	public static IndexFragment newInstance() {
		return new IndexFragment();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_index, null);
		ViewUtil.initTabActionBar(activity, getString(R.string.app_name));
		appsLayout = (LinearLayout) view.findViewById(R.id.index_apps);
		cardsLayout = (LinearLayout) view.findViewById(R.id.index_cards);
		comAppsLayout = (LinearLayout) view.findViewById(R.id.index_com_apps);
		emptyView = (TextView) view.findViewById(R.id.index_empty);
		// Without cards, the whole card part stays hidden and the component apps are never
		// requested.
		if (withCards) {
			getComponentAppsFromNet();
		} else {
			view.findViewById(R.id.index_card_part).setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sections are rebuilt here rather than in onCreateView, so changes made on other screens
		// show on return.
		showApps();
		if (withCards) {
			showCards();
			// 从别处返回时，已添加卡片的应用显示为已添加
			showComApps();
		}
	}

	/**
	 * 退出首页编辑状态（SeuMobileAppliaction.indexAppEdit已由调用方置为false）
	 */
	public void setDelImageState() {
		showApps();
	}

	private void showApps() {
		// Each call clears and redraws every row, so it can be called again after any change.
		appsLayout.removeAllViews();
		List<MicroApp> apps = AppOperationUtil.listEqIndex(true);
		LinearLayout row = null;
		for (int i = 0; i < apps.size(); i++) {
			// A new row starts at each multiple of COLUMNS; with 6 apps, rows start at indices 0
			// and 4.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(activity);
				row.setOrientation(LinearLayout.HORIZONTAL);
				appsLayout.addView(row);
			}
			final MicroApp app = apps.get(i);
			View cell = inflater.inflate(R.layout.item_screen_app, row, false);
			ImageLoader.getInstance().displayImage(app.getIconUrl(), (ImageView) cell.findViewById(R.id.app_item_icon));
			((TextView) cell.findViewById(R.id.app_item_name)).setText(app.getName());
			// The delete mark shows only in edit mode, and only on apps whose fixed value is not
			// 1.
			cell.findViewById(R.id.app_item_delete).setVisibility(
					SeuMobileAppliaction.indexAppEdit && app.getFixed() != 1 ? View.VISIBLE : View.GONE);
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In edit mode, a tap removes a non-fixed app from the home page and redraws;
					// taps on fixed apps do nothing. Outside edit mode, the tap opens the app.
					if (SeuMobileAppliaction.indexAppEdit) {
						if (app.getFixed() != 1) {
							AppOperationUtil.setUserAppIndex(app.getId(), false);
							showApps();
						}
					} else {
						AppOperationUtil.getInstance(activity).openAppMethod(app);
					}
				}
			});
			cell.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// This turns on edit mode for the whole screen. The flag is cleared elsewhere,
					// and setDelImageState then redraws.
					SeuMobileAppliaction.indexAppEdit = true;
					showApps();
					return true;
				}
			});
			// Zero width with weight 1 gives each cell an equal share of the row.
			row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		if (row != null) {
			// Pads the last row with blank weighted views so its cells match the width of full
			// rows. With 6 apps, 6 % 4 = 2, so fillers at i = 2 and 3 make 2 blanks. When the
			// count is a multiple of 4, i starts at 0 and none are added.
			for (int i = apps.size() % COLUMNS; i > 0 && i < COLUMNS; i++) {
				row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
			}
		}
	}

	private void showCards() {
		cardsLayout.removeAllViews();
		List<Component> coms = AppOperationUtil.queryIndex();
		// A null query leaves the card area empty and does not touch the empty view.
		if (coms == null) {
			return;
		}
		for (final Component com : coms) {
			View card = inflater.inflate(R.layout.item_screen_card, cardsLayout, false);
			TextView title = (TextView) card.findViewById(R.id.card_title);
			title.setText(com.getName());
			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The app is looked up by id when tapped; if none is found, the tap does
					// nothing.
					MicroApp app = AppOperationUtil.load(com.getAppId());
					if (app != null) {
						AppOperationUtil.getInstance(activity).openAppMethod(app);
					}
				}
			});
			SeuWebView webView = (SeuWebView) card.findViewById(R.id.card_webview);
			// Each card's web view gets its own window id, built from the component id.
			webView.setCurWindowId("w:" + com.getId());
			// A height of 0 or less keeps the layout's own height; positive heights are in dp.
			if (com.getHeight() > 0) {
				webView.getLayoutParams().height = UICommonUtil.dp2px(activity, com.getHeight());
			}
			webView.loadUrl(com.getUrl());
			cardsLayout.addView(card);
		}
		// The empty view shows only when the query returned an empty list.
		emptyView.setVisibility(coms.size() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 带组件的应用，添加后其首页组件显示为卡片
	 */
	private void getComponentAppsFromNet() {
		RequestParams params = new RequestParams();
		// The login state decides both whether the request needs login and which address is asked.
		params.setNeedLogin(MainActivity.isLogin);
		String url = MainActivity.isLogin ? Urls.Component_App_URL : Urls.Component_App_AnonymousApp_URL;
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.getString("result").equals("1")) {
						JSONArray data = response.getJSONArray("data");
						// Cleared only after a successful answer, so a failed request keeps the
						// earlier list.
						comApps.clear();
						for (int i = 0; i < data.length(); i++) {
							comApps.add(JSONObjectUtil.analysisCacheApp(data.getJSONObject(i)));
						}
						// The answer can arrive after the fragment is detached. Drawing is skipped
						// then, but comApps is still updated for a later onResume.
						if (isAdded()) {
							showComApps();
						}
					}
				} catch (Exception e) {
					SeuLogUtil.error(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private void showComApps() {
		comAppsLayout.removeAllViews();
		// Ids of apps that already have a home card, used to mark their rows as added.
		List<Long> cardAppIds = new ArrayList<Long>();
		List<Component> coms = AppOperationUtil.queryIndex();
		if (coms != null) {
			for (Component com : coms) {
				cardAppIds.add(com.getAppId());
			}
		}
		for (final CacheApp app : comApps) {
			View row = inflater.inflate(R.layout.item_screen_app_row, comAppsLayout, false);
			ImageLoader.getInstance().displayImage(app.getIconUrl(), (ImageView) row.findViewById(R.id.app_row_icon));
			((TextView) row.findViewById(R.id.app_row_name)).setText(app.getName());
			((TextView) row.findViewById(R.id.app_row_desc)).setText(app.getDescription());
			TextView action = (TextView) row.findViewById(R.id.app_row_action);
			// Matched by getOrginAppId, not by getId.
			boolean added = cardAppIds.contains(app.getOrginAppId());
			action.setText(added ? "已添加" : "添加");
			// Disabled so that an app already added cannot be added again from this list.
			action.setEnabled(!added);
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After opening, the home apps and cards are redrawn; the added marks in this
					// list refresh on the next onResume.
					ComponetAppOpenUtil.getInstance(activity).open(app);
					showApps();
					showCards();
				}
			});
			comAppsLayout.addView(row);
		}
	}
}
