/*
 * Shows the message tab's contact area: two fixed rows that open ContactActivity, and the
 * favorite-contact list. The list is drawn in onResume from the user-scoped general_contact
 * preference, a JSON array of {id, name}. queryFavorites fetches the same array from the server,
 * saves it back under general_contact and redraws. Both paths go through showFavorites, which
 * rebuilds favorites in place so that FavoriteAdapter, reading that list directly, stays in step.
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

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息页的联系人：进入通讯录、添加常用联系人，以及常用联系人列表（保存在general_contact中，打开时从服务器刷新）
 */
public class ContactsFragment extends SudyFragment {

	private ListView listView;
	private TextView emptyView;
	/**
	 * Shared by the adapter and the row click handler; ListView positions are indexes into this
	 * list.
	 */
	private List<ContactItem> favorites = new ArrayList<ContactItem>();
	private FavoriteAdapter adapter;

	public static ContactsFragment newInstance() {
		return new ContactsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_msg_contacts, container, false);

		View orgEntry = v.findViewById(R.id.contacts_org_entry);
		((ImageView) orgEntry.findViewById(R.id.contacts_row_head)).setImageResource(R.drawable.views_dept_icon);
		((TextView) orgEntry.findViewById(R.id.contacts_row_name)).setText(R.string.contacts_org);
		orgEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ContactUtilNew.initContactFomeNet(activity, false);
				startActivity(new Intent(activity, ContactActivity.class));
			}
		});

		View addEntry = v.findViewById(R.id.contacts_add_favorite_entry);
		((ImageView) addEntry.findViewById(R.id.contacts_row_head)).setImageResource(R.drawable.icon_add_friend);
		((TextView) addEntry.findViewById(R.id.contacts_row_name)).setText(R.string.contacts_add_favorite);
		addEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ContactUtilNew.initContactFomeNet(activity, false);
				Intent intent = new Intent(activity, ContactActivity.class);
				// fromType "1" is the only difference from the directory entry above.
				intent.putExtra("fromType", "1");
				startActivity(intent);
			}
		});

		listView = (ListView) v.findViewById(R.id.contacts_favorite_list);
		emptyView = (TextView) v.findViewById(R.id.contacts_favorite_empty);
		adapter = new FavoriteAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped contact's id and name reach the detail screen as the "user" and
				// "userName" extras.
				ContactItem item = favorites.get(position);
				Intent intent = new Intent(activity, ContactSomeOneDetailActivity.class);
				intent.putExtra("fromType", "user");
				intent.putExtra("fromActivity", "ContactsFragment");
				intent.putExtra("userName", item.getName());
				intent.putExtra("user", item.getId());
				startActivity(intent);
			}
		});

		// Runs in onCreateView, so the server refresh happens once per view creation, while
		// onResume redraws from the saved copy every time.
		queryFavorites();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		showFavorites(PreferenceUtil.getInstance(activity).queryPersistUserString("general_contact"));
	}

	/**
	 * POST act=query → data: [{id, name}]
	 */
	private void queryFavorites() {
		RequestParams params = new RequestParams();
		params.put("act", "query");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params, new SudyJsonHttpResponseHandler(true) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// The reply can arrive after the fragment has been detached, when activity and the
				// views must not be touched.
				if (response == null || !isAdded()) {
					return;
				}
				try {
					// Any result other than "1" only logs the server's reason and keeps the
					// current list; a missing result or data key throws and is logged.
					if (response.getString("result").equals("1")) {
						// Stored as JSON text, the form that showFavorites and onResume parse.
						String idsNames = response.getJSONArray("data").toString();
						PreferenceUtil.getInstance(activity).savePersistUser("general_contact", idsNames);
						showFavorites(idsNames);
					} else {
						SeuLogUtil.error(TAG, response.optString("reason"));
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
			}
		});
	}

	private void showFavorites(String idsNames) {
		// Cleared first, so null, empty or unparseable input ends with an empty list and the empty
		// text shown.
		favorites.clear();
		if (idsNames != null && idsNames.length() > 0) {
			try {
				JSONArray array = new JSONArray(idsNames);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					ContactItem item = new ContactItem();
					// The id is read as any JSON type and parsed from its trimmed text, so both 42
					// and " 42 " become 42L.
					item.setId(Long.parseLong(obj.get("id").toString().trim()));
					item.setName(obj.optString("name"));
					favorites.add(item);
				}
			} catch (JSONException e) {
				SeuLogUtil.error(e);
			}
		}
		adapter.notifyDataSetChanged();
		// Exactly one of the list and the empty text is visible.
		listView.setVisibility(favorites.isEmpty() ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(favorites.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private class FavoriteAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return favorites.size();
		}

		@Override
		public Object getItem(int position) {
			return favorites.get(position);
		}

		@Override
		public long getItemId(int position) {
			return favorites.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.item_contacts_row, parent, false);
				// The arrow is hidden only when a row is inflated; recycled rows already have it
				// hidden.
				convertView.findViewById(R.id.contacts_row_arrow).setVisibility(View.GONE);
			}
			ContactItem item = favorites.get(position);
			((TextView) convertView.findViewById(R.id.contacts_row_name)).setText(item.getName());
			// The head image is looked up by the id as a decimal string.
			ShowHeadUtil.getInstance(activity).showNormalDetailHead(item.getId() + "",
					(ImageView) convertView.findViewById(R.id.contacts_row_head));
			return convertView;
		}
	}
}
