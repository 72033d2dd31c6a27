/*
 * Builds the list of the current user's groups from two sources and opens a group chat when a row
 * is tapped. onCreate first fills groups from the group conversations stored locally, newest
 * first, and then posts to the server for the group list. Both sources feed put, which merges
 * entries by target id, so a group found in both places shows only once. refresh must follow each
 * batch so that the adapter and the empty-state text match groups. GroupAdapter reads groups
 * directly by position, and the click listener passes that row's target id and name to
 * DialogClusterActivity.
 */
package com.minonix.iportal.msg.groupmsg;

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

import com.actionbarsherlock.app.ActionBar;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Group messages (the "iportal://app?id=7" app): the user's groups, from the group
 * conversations kept locally and GROUP_QUERY_LIST_URL; a tap opens the group chat.
 */
public class GroupMsgActivity extends SudyActivity {
	/** Each group as {targetId "b:<boxId>", name, last message}. */
	private List<String[]> groups = new ArrayList<String[]>();
	private GroupAdapter adapter;
	private TextView emptyView;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_list);
		initActionBar();
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg).cacheInMemory(true).cacheOnDisk(true).build();
		ListView listView = (ListView) findViewById(R.id.dialog_list_listview);
		emptyView = (TextView) findViewById(R.id.dialog_list_empty);
		emptyView.setText(R.string.msg_groups_empty);
		adapter = new GroupAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// groups is the adapter's backing list, so the clicked position maps straight to
				// its entry.
				String[] group = groups.get(position);
				Intent intent = new Intent(GroupMsgActivity.this, DialogClusterActivity.class);
				// The chat screen receives both ids in prefixed form: "u:" plus the current user
				// id, and the stored target id as it is.
				intent.putExtra("userId", "u:" + SeuMobileUtil.getCurrentUserId());
				intent.putExtra("targetId", group[0]);
				intent.putExtra("targetName", group[1]);
				startActivity(intent);
			}
		});
		// The local rows are loaded synchronously first, so the list shows at once; the network
		// reply later merges into the same list.
		loadLocal();
		queryFromNet();
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(R.layout.actionbar_common_two);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		View customView = actionBar.getCustomView();
		customView.findViewById(R.id.left_actionbar_base).setOnClickListener(backListener);
		// Only the left (back) button and the title are used. The right button is hidden but keeps
		// its space, because it is set INVISIBLE rather than GONE.
		customView.findViewById(R.id.right_actionbar_base).setVisibility(View.INVISIBLE);
		((TextView) customView.findViewById(R.id.title_actionbar_base)).setText("群消息");
	}

	private void loadLocal() {
		try {
			Dao<Conversation, Long> conDao = DBHelper.getInstance(this).getConversationDao();
			// orderBy with false sorts in descending order, so the most recent conversation comes
			// first; only this user's rows flagged as group boxes are taken.
			for (Conversation con : conDao.queryBuilder().orderBy("msgTimeStamp", false).where()
					.eq("userId", "u:" + SeuMobileUtil.getCurrentUserId()).and().eq("isGroupBox", 1).query()) {
				put(con.getTargetId(), con.getTargetName(), con.getMsgContent());
			}
		} catch (SQLException e) {
			// A failed query is only logged; refresh still runs, so the empty text reflects
			// whatever was loaded.
			SeuLogUtil.error(e);
		}
		refresh();
	}

	/**
	 * Adds a group, or updates an existing one matched on targetId by a linear scan. A duplicate
	 * keeps its position and its last message, and only a non-empty name replaces the stored one.
	 * Example: a local entry X named "Old" with a message, followed by a server entry X named
	 * "New", gives one row named "New" that still shows the old message. An empty server name
	 * leaves "Old".
	 */
	private void put(String targetId, String name, String content) {
		for (String[] group : groups) {
			if (group[0].equals(targetId)) {
				if (name.length() > 0) {
					group[1] = name;
				}
				return;
			}
		}
		groups.add(new String[] { targetId, name, content });
	}

	/**
	 * Must follow every change to groups; otherwise the list and the empty text drift away from
	 * the data.
	 */
	private void refresh() {
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * {"result":"1","data":[{"boxId":..,"name":..}]}.
	 */
	private void queryFromNet() {
		RequestParams params = new RequestParams();
		params.put("userId", "u:" + SeuMobileUtil.getCurrentUserId());
		SeuHttpClient.getClient().post(Urls.GROUP_QUERY_LIST_URL, params, new SudyJsonHttpResponseHandler(true) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// A reply whose result is not "1", or one with no data array, leaves the list
				// untouched and skips refresh.
				if (response == null || !"1".equals(response.optString("result"))) {
					return;
				}
				JSONArray data = response.optJSONArray("data");
				if (data == null) {
					return;
				}
				for (int i = 0; i < data.length(); i++) {
					JSONObject obj = data.optJSONObject(i);
					// Entries without a boxId are skipped. New groups from the server get an empty
					// last message, while existing ones keep theirs.
					if (obj != null && obj.optString("boxId").length() > 0) {
						put(Address.BOX_PROTOCOL + ":" + obj.optString("boxId"), obj.optString("name"), "");
					}
				}
				refresh();
			}
		});
	}

	private class GroupAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled without a holder, so each bind looks the views up again.
				convertView = LayoutInflater.from(GroupMsgActivity.this).inflate(R.layout.item_dialog_list, parent, false);
			}
			String[] group = groups.get(position);
			((TextView) convertView.findViewById(R.id.dialog_list_item_title)).setText(group[1]);
			((TextView) convertView.findViewById(R.id.dialog_list_item_content)).setText(group[2]);
			// The icon URL is built from the box path that Address takes from the target id, and
			// the image loader fills the ImageView with the shared options.
			ImageUtil.showNetWorkRoundImage(Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" + new Address(group[0]).getPath(),
					(ImageView) convertView.findViewById(R.id.dialog_list_item_icon), options);
			return convertView;
		}
	}
}
