package com.minonix.iportal.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileAppliaction;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.CollectAppEvent;
import com.minonix.iportal.util.AppCollectUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The drag-sortable grid of the user's favourite apps. The last cell may be the "+" tile (type
 * 5), which is hidden while editing. While editing (SeuMobileAppliaction.genAppEdit) every app
 * that is not fixed carries a remove mark; removing it drops the favourite and tells the app
 * tab to reload.
 */
public class ShtvuGridViewAdapter extends BaseAdapter {

	private List<CacheApp> apps;
	private LayoutInflater inflater;

	public ShtvuGridViewAdapter(Context context, List<CacheApp> apps, int type, List<CacheApp> collectApps) {
		// The caller's list is kept, not copied, so reorder changes it in place.
		this.apps = apps;
		this.inflater = LayoutInflater.from(context);
	}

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
		return apps.get(position).getId();
	}

	/**
	 * Moves the app at from to to, shifting the ones between.
	 */
	public void reorder(int from, int to) {
		// Same, negative or out-of-range indexes do nothing. For example, [A,B,C,D] with from 0
		// and to 2 becomes [B,C,A,D]. Nothing is redrawn here.
		if (from == to || from < 0 || to < 0 || from >= apps.size() || to >= apps.size()) {
			return;
		}
		CacheApp app = apps.remove(from);
		apps.add(to, app);
	}

	public void notifyEditable(boolean editable) {
		// The flag is static and shared with AppShtvuListAdapter, which must be refreshed
		// separately.
		SeuMobileAppliaction.genAppEdit = editable;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_shtvu_app, parent, false);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.shtvu_app_icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.shtvu_app_name);
			holder.markView = (TextView) convertView.findViewById(R.id.shtvu_app_mark);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final CacheApp app = apps.get(position);
		boolean editing = SeuMobileAppliaction.genAppEdit;
		// INVISIBLE rather than GONE keeps the "+" tile's slot, so the grid does not shift while
		// editing.
		convertView.setVisibility(app.getType() == 5 && editing ? View.INVISIBLE : View.VISIBLE);
		holder.nameView.setText(app.getType() == 5 ? "添加" : app.getName());
		showIcon(app.getIconUrl(), holder.iconView);
		// The "+" tile and fixed apps never get a remove mark.
		if (editing && app.getType() != 5 && !AppCollectUtil.isFixed(app)) {
			holder.markView.setVisibility(View.VISIBLE);
			holder.markView.setText("－");
			// The listener is rebound on every bind because recycled cells keep their holder.
			holder.markView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppCollectUtil.delete(app);
					BusProvider.getInstance().post(new CollectAppEvent(1));
				}
			});
		} else {
			holder.markView.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * An icon given as a bare number is a drawable id (the "+" tile's), anything else a URL.
	 */
	static void showIcon(String iconUrl, ImageView iconView) {
		String uri = iconUrl == null ? "" : iconUrl;
		if (uri.matches("\\d+")) {
			uri = "drawable://" + uri;
		}
		ImageLoader.getInstance().displayImage(uri, iconView, ICON_OPTIONS);
	}

	/**
	 * The same placeholder is used while loading, on failure and for an empty URI. Icons are
	 * cached in memory and on disk.
	 */
	static final DisplayImageOptions ICON_OPTIONS = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.app_icon_bg).showImageOnFail(R.drawable.app_icon_bg)
			.showImageForEmptyUri(R.drawable.app_icon_bg).cacheInMemory(true).cacheOnDisk(true).build();

	static class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView markView;
	}
}
