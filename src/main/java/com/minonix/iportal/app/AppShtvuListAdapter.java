/*
 * Renders each category row by rebuilding its app grid from scratch on every bind, in lines of
 * COLUMNS equal-width cells. Cells depend on the static SeuMobileAppliaction.genAppEdit flag and
 * on collectData, the favourites list given through setCollectData. Adding a favourite saves it
 * through AppCollectUtil and posts CollectAppEvent(1); the adapter does not redraw itself, so
 * marks change only when getView runs again.
 */
package com.minonix.iportal.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileAppliaction;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.CollectAppEvent;
import com.minonix.iportal.util.AppCollectUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per app category: its name over a grid of its apps, four to a line. A tap opens the
 * app. While editing (SeuMobileAppliaction.genAppEdit) each app carries "+" to add it to the
 * favourites, or "✓" when it already is one.
 */
public class AppShtvuListAdapter extends BaseAdapter {

	private static final int COLUMNS = 4;

	private Context context;
	private List<AppCategory> categories;
	private List<CacheApp> collectData = new ArrayList<CacheApp>();
	private LayoutInflater inflater;

	public AppShtvuListAdapter(Context context, List<AppCategory> categories) {
		this.context = context;
		this.categories = categories;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Only swaps the list reference; the caller must call notifyDataSetChanged for marks to
	 * update.
	 */
	public void setCollectData(List<CacheApp> collectData) {
		this.collectData = collectData;
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the category's own id, not the position.
		return categories.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_shtvu_category, parent, false);
		}
		AppCategory category = categories.get(position);
		TextView nameView = (TextView) convertView.findViewById(R.id.shtvu_category_name);
		LinearLayout appsLayout = (LinearLayout) convertView.findViewById(R.id.shtvu_category_apps);
		nameView.setText(category.getName());
		// The row view may be recycled from another category, so its old app cells are removed
		// before rebuilding.
		appsLayout.removeAllViews();

		List<CacheApp> apps = category.getChildrenApps();
		// A category without an app list shows only its name.
		if (apps == null) {
			return convertView;
		}
		LinearLayout line = null;
		for (int i = 0; i < apps.size(); i++) {
			// A new horizontal line starts at indexes 0, 4, 8 and so on, so line is never null
			// when a cell is added.
			if (i % COLUMNS == 0) {
				line = new LinearLayout(context);
				line.setOrientation(LinearLayout.HORIZONTAL);
				appsLayout.addView(line, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			// Width 0 with weight 1 gives every cell an equal share of the line.
			line.addView(getAppView(apps.get(i), line), new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		// The last line keeps the cells the same width as the full lines.
		int rest = apps.size() % COLUMNS;
		// Example: 6 apps leave rest = 2, so two blank weighted views fill slots 2 and 3 of the
		// second line; with 8 apps or none, rest is 0 and the loop does not run, so a null line is
		// never touched.
		for (int i = rest; rest > 0 && i < COLUMNS; i++) {
			line.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
		}
		return convertView;
	}

	private View getAppView(final CacheApp app, ViewGroup parent) {
		View view = inflater.inflate(R.layout.item_shtvu_app, parent, false);
		ImageView iconView = (ImageView) view.findViewById(R.id.shtvu_app_icon);
		TextView nameView = (TextView) view.findViewById(R.id.shtvu_app_name);
		TextView markView = (TextView) view.findViewById(R.id.shtvu_app_mark);
		nameView.setText(app.getName());
		ShtvuGridViewAdapter.showIcon(app.getIconUrl(), iconView);
		if (SeuMobileAppliaction.genAppEdit) {
			markView.setVisibility(View.VISIBLE);
			// Membership uses CacheApp.equals, so an app counts as collected only if it equals an
			// entry of collectData.
			if (collectData.contains(app)) {
				markView.setText("✓");
				markView.setOnClickListener(null);
			} else {
				markView.setText("＋");
				markView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppCollectUtil.save(app);
						BusProvider.getInstance().post(new CollectAppEvent(1));
					}
				});
			}
		} else {
			markView.setVisibility(View.GONE);
			// Opening is wired only outside edit mode; the cell is freshly inflated, so no earlier
			// listener remains.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The adapter's context must be an Activity here, or the cast fails on tap.
					AppCollectUtil.getInstance((Activity) context).open(app);
				}
			});
		}
		return view;
	}
}
