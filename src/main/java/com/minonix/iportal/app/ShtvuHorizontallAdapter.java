/*
 * Binds each position of the given list to a small icon cell, with no name or click handling here;
 * icons go through ShtvuGridViewAdapter.showIcon, so a bare-number icon value loads as a drawable
 * id and any other as a URL.
 */
package com.minonix.iportal.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.app.CacheApp;

import java.util.List;

/**
 * The icons of the user's favourite apps in the one-row strip above the app categories.
 */
public class ShtvuHorizontallAdapter extends BaseAdapter {

	private List<CacheApp> apps;
	private LayoutInflater inflater;

	public ShtvuHorizontallAdapter(Context context, List<CacheApp> apps) {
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
		// Ids come from the app, so they stay tied to an app when the list order changes.
		return apps.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled cells are reused; only the icon is rebound.
			convertView = inflater.inflate(R.layout.item_shtvu_app_small, parent, false);
		}
		ImageView iconView = (ImageView) convertView.findViewById(R.id.shtvu_app_small_icon);
		ShtvuGridViewAdapter.showIcon(apps.get(position).getIconUrl(), iconView);
		return convertView;
	}
}
