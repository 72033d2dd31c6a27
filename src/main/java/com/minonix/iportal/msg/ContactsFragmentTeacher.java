/*
 * Lists the top-level departments for the message tab and opens ContactActivity at the one tapped,
 * passing its id as parentDept and its name as dataSource. The ids come from the user-scoped
 * contact_toporgs preference, a comma-separated list. The rows come from the local department
 * table, ordered by sort. loadDepts runs on each resume, and again when a ContactInitCompleteEvent
 * with msg "ok" arrives while the fragment is on the bus. onCreateView calls
 * ContactUtilNew.initContactFomeNet.
 */
package com.minonix.iportal.msg;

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

import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ContactInitCompleteEvent;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息页的通讯录（NanWaiTeacher）：列出一级部门，点开后由ContactActivity从该部门开始浏览
 */
public class ContactsFragmentTeacher extends SudyFragment {

	/**
	 * Filled by loadDepts and read in place by DeptAdapter and the click handler.
	 */
	private List<Department> depts = new ArrayList<Department>();
	private DeptAdapter adapter;

	public static ContactsFragmentTeacher newInstance() {
		return new ContactsFragmentTeacher();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_msg_contacts_teacher, container, false);
		ListView listView = (ListView) v.findViewById(R.id.contacts_teacher_list);
		adapter = new DeptAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Department dept = depts.get(position);
				Intent intent = new Intent(activity, ContactActivity.class);
				intent.putExtra("parentDept", dept.getId());
				intent.putExtra("dataSource", dept.getName());
				startActivity(intent);
			}
		});
		ContactUtilNew.initContactFomeNet(activity, false);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only between onResume and onPause; events missed while paused are covered by
		// the load on the next resume.
		BusProvider.getInstance().register(this);
		loadDepts();
	}

	@Override
	public void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Subscribe
	public void onContactInitComplete(ContactInitCompleteEvent event) {
		// Only msg "ok" reloads; any other message leaves the current list.
		if ("ok".equals(event.msg)) {
			loadDepts();
		}
	}

	private void loadDepts() {
		depts.clear();
		List<Long> ids = new ArrayList<Long>();
		// Blank entries are skipped, so "12, ,34," gives ids [12, 34] and an empty preference
		// gives none.
		for (String id : PreferenceUtil.getInstance(activity).queryPersistUserString("contact_toporgs").split(",")) {
			if (id.trim().length() > 0) {
				ids.add(Long.parseLong(id.trim()));
			}
		}
		// With no ids the table is not queried and the list stays empty.
		if (!ids.isEmpty()) {
			try {
				depts.addAll(DBHelper.getInstance(activity).getDeptDao().queryBuilder().orderBy("sort", true).where()
						.in("id", ids).query());
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private class DeptAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return depts.size();
		}

		@Override
		public Object getItem(int position) {
			return depts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return depts.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.item_contacts_row, parent, false);
				((ImageView) convertView.findViewById(R.id.contacts_row_head)).setImageResource(R.drawable.views_dept_icon);
			}
			((TextView) convertView.findViewById(R.id.contacts_row_name)).setText(depts.get(position).getName());
			return convertView;
		}
	}
}
