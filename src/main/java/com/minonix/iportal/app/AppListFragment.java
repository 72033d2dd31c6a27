/*
 * Shows the user's installed apps from AppOperationUtil.listIndex in a list with an add footer.
 * The apps field is refilled on every onResume and after each delete, and the adapter reads that
 * field directly. A long press on any row turns on appEdit, which shows a delete action on each
 * row whose fixed flag is not 1; this class never turns it off, the subclass does.
 */
package com.minonix.iportal.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.AppOperationUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的应用列表：点击打开，长按进入编辑可卸载，末尾可添加应用
 */
public class AppListFragment extends SudyFragment {

	private List<MicroApp> apps = new ArrayList<MicroApp>();
	private AppAdapter adapter;
	/**
	 * Protected so AppMainFragment can read and reset it.
	 */
	protected boolean appEdit = false;

	public static AppListFragment newInstance() {
		return new AppListFragment();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_app_list, null);
		ViewUtil.initTabActionBar(activity, "应用");
		view.findViewById(R.id.app_list_search_bar).setVisibility(View.GONE);
		ListView listView = (ListView) view.findViewById(R.id.app_list_view);
		TextView emptyView = (TextView) view.findViewById(R.id.app_list_empty);
		emptyView.setVisibility(View.GONE);
		// Inflated with the list as parent but not attached, so the footer gets the list's layout
		// params.
		TextView addView = (TextView) inflater.inflate(R.layout.item_screen_text, listView, false);
		addView.setText("＋ 添加应用");
		addView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, AppAddActivity.class));
			}
		});
		// The footer is added before setAdapter, which older Android versions require.
		listView.addFooterView(addView);
		adapter = new AppAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Edit mode applies to all rows, not only the pressed one, so the whole list is
				// redrawn.
				appEdit = true;
				adapter.notifyDataSetChanged();
				return true;
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadApps();
	}

	/**
	 * Clears and refills the same list instance the adapter holds, then redraws; it needs adapter
	 * to be set, which onCreateView does before onResume calls this.
	 */
	protected void loadApps() {
		apps.clear();
		apps.addAll(AppOperationUtil.listIndex());
		adapter.notifyDataSetChanged();
	}

	private class AppAdapter extends BaseAdapter {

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
			// Positions serve as ids, so ids change when the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.item_screen_app_row, parent, false);
			}
			final MicroApp app = apps.get(position);
			ImageLoader.getInstance().displayImage(app.getIconUrl(), (ImageView) convertView.findViewById(R.id.app_row_icon));
			((TextView) convertView.findViewById(R.id.app_row_name)).setText(app.getName());
			((TextView) convertView.findViewById(R.id.app_row_desc)).setText(app.getDescription());
			TextView action = (TextView) convertView.findViewById(R.id.app_row_action);
			action.setText("删除");
			// Visibility is set in both directions because a recycled row may still show the
			// action from a previous app.
			action.setVisibility(appEdit && app.getFixed() != 1 ? View.VISIBLE : View.GONE);
			// Listeners are replaced on every bind so a recycled row acts on its current app.
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppOperationUtil.uninstallApp(app, activity);
					// Reloads after uninstall so the removed app disappears; appEdit stays on.
					loadApps();
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppOperationUtil.getInstance(activity).openAppMethod(app);
				}
			});
			return convertView;
		}
	}
}
