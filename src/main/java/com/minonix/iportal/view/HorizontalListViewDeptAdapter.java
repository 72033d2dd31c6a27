/*
 * Backs the breadcrumb row with the given department list: one cell per department, ids taken from
 * the departments, and the last cell coloured as current.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.app.conncat.Department;

import java.util.List;

/**
 * The address book breadcrumb: one "> name" cell per opened department, the last one (the
 * current department) highlighted.
 */
public class HorizontalListViewDeptAdapter extends BaseAdapter {

	private Context context;
	private List<Department> departments;
	private LayoutInflater inflater;

	public HorizontalListViewDeptAdapter(Context context, List<Department> departments) {
		this.context = context;
		this.departments = departments;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return departments.size();
	}

	@Override
	public Object getItem(int position) {
		return departments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are department ids, so HorizontalListView's item clicks pass the department id
		// along with the position.
		return departments.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_horizontal_dept, parent, false);
		}
		TextView nameView = (TextView) convertView.findViewById(R.id.dept_name_horizontal);
		nameView.setText(departments.get(position).getName());
		// The colour is set on every bind because a reused cell may have been the last one before
		// the list grew.
		nameView.setTextColor(context.getResources().getColor(
				position == departments.size() - 1 ? R.color.views_breadcrumb_current
						: R.color.views_breadcrumb_parent));
		return convertView;
	}
}
