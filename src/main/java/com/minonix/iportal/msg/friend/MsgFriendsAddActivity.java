/*
 * Searches people on the server and starts a friend request for one of them. A keyword goes
 * through search, whose reply refills users and the list. Tapping a row opens that person's
 * contact detail, while the row's add button calls checkFriendById. That call either saves the
 * returned friend record and reports an existing friendship (asking first when the record is in
 * the blacklist group), or opens MsgFriendsAddConfirmActivity through startConfirm. isChecking
 * lets only one check run at a time, and searchHandle lets a new search cancel the one still
 * running.
 */
package com.minonix.iportal.msg.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加好友：按姓名或账号在服务器上查找人员，先查是否已是好友，不是则进入好友验证
 */
public class MsgFriendsAddActivity extends SudyActivity {

	private EditText searchText;
	private ListView listView;
	private TextView emptyView;
	private List<SearchUser> users = new ArrayList<SearchUser>();
	private UserAdapter adapter;
	private RequestHandle searchHandle;
	/**
	 * Set when an add button starts a check and cleared in both callbacks; while it is true,
	 * further add taps are ignored.
	 */
	private boolean isChecking = false;
	/**
	 * Read once in onCreate. It drops the current user from search results and is set as the owner
	 * of saved friend records.
	 */
	private long myId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_friends_add);
		myId = SeuMobileUtil.getCurrentUserId();
		ViewUtil.initCardActionBar(this, R.string.contacts_friend_add_title, backListener);

		searchText = (EditText) findViewById(R.id.friends_add_search_text);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.friends_add_search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		listView = (ListView) findViewById(R.id.friends_add_list);
		emptyView = (TextView) findViewById(R.id.friends_add_empty);
		adapter = new UserAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SearchUser user = users.get(position);
				Intent intent = new Intent(MsgFriendsAddActivity.this, ContactSomeOneDetailActivity.class);
				intent.putExtra("fromType", "user");
				intent.putExtra("fromActivity", "MsgFriendsAddActivity");
				intent.putExtra("userName", user.userName);
				intent.putExtra("user", user.userId);
				startActivity(intent);
			}
		});
	}

	/**
	 * RemoteContactSearch: POST keyword → data: [{uid, uname, oname}]，不含自己
	 */
	private void search() {
		String keyword = searchText.getText().toString().trim();
		// An empty or blank keyword only shows a hint and sends nothing.
		if (keyword.length() == 0) {
			toast(getResources().getString(R.string.tip_contact_search_tip));
			return;
		}
		// Cancels a search that is still running, so its late reply cannot overwrite this one's
		// results.
		if (searchHandle != null) {
			SeuHttpClient.getClient().cancel(searchHandle);
		}
		RequestParams params = new RequestParams();
		params.put("keyword", keyword);
		params.setNeedLogin(true);
		searchHandle = SeuHttpClient.getClient().post(Urls.RemoteContactSearch, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// Cleared on reply so that the next search does not try to cancel a
						// finished request.
						searchHandle = null;
						if (response == null) {
							return;
						}
						try {
							if (response.getString("result").equals("1")) {
								JSONArray array = response.getJSONArray("data");
								// Results go into a new list first, and users is replaced only
								// after the whole array has parsed. A bad entry therefore leaves
								// the old results on screen.
								List<SearchUser> found = new ArrayList<SearchUser>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.getJSONObject(i);
									SearchUser user = new SearchUser();
									user.userId = Long.parseLong(obj.getString("uid"));
									user.userName = obj.getString("uname");
									user.deptName = obj.getString("oname");
									// uid arrives as a string and is parsed to a long before it is
									// compared with the current user's id.
									if (user.userId != myId) {
										found.add(user);
									}
								}
								users.clear();
								users.addAll(found);
								adapter.notifyDataSetChanged();
								// The empty text and the list swap visibility, so exactly one of
								// them is shown.
								emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
								listView.setVisibility(users.isEmpty() ? View.GONE : View.VISIBLE);
							} else {
								SeuLogUtil.error(TAG, response.optString("reason"));
							}
						} catch (JSONException e) {
							SeuLogUtil.error(e);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						searchHandle = null;
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}
				});
	}

	/**
	 * result "1"：已是好友（data为好友记录，存入本地；groupId为-10表示在黑名单中），"0"：请求失败，其他：还不是好友
	 */
	private void checkFriendById(final long userId, final String userName) {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Check_Friend_By_Id_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Cleared first so the add buttons work again whatever the reply holds.
				isChecking = false;
				if (response != null) {
					try {
						String result = response.getString("result");
						if (result.equals("1")) {
							Friend friend = parseFriend(response.getJSONObject("data"));
							// Saving is handed to saveFriend before either message is shown.
							saveFriend(friend);
							if (friend.getGroupId() == -10) {
								AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
									@Override
									public void onConfirm() {
										startConfirm(userId, userName);
									}
								}, new String[] { "该人员已经在你的黑名单中，是否继续添加好友？" });
							} else {
								toast("你们已经是好友");
							}
						} else if (result.equals("0")) {
							SeuLogUtil.error(TAG, "请求失败");
						} else {
							startConfirm(userId, userName);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				isChecking = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	private void startConfirm(long userId, String userName) {
		Intent intent = new Intent(this, MsgFriendsAddConfirmActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("userName", userName);
		intent.putExtra("from", "MsgFriendsAddActivity");
		startActivity(intent);
	}

	private Friend parseFriend(JSONObject data) throws JSONException {
		Friend friend = new Friend();
		// id, userId and groupId are read with get().toString(), so both JSON numbers and strings
		// parse: 42 and "42" both give 42L.
		friend.setId(Long.parseLong(data.get("id").toString()));
		friend.setUserId(Long.parseLong(data.get("userId").toString()));
		friend.setLoginName(data.getString("loginName"));
		friend.setIconUrl(data.getString("iconUrl"));
		// Flags are true only for the string "1". A missing isActivated gives an empty string and
		// so false, but a missing hasPhoto throws and ends the parse.
		friend.setHasPhoto(data.getString("hasPhoto").equals("1"));
		friend.setSex(data.getString("sex"));
		friend.setMobilePhone(data.getString("mobilePhone"));
		friend.setTelephone(data.getString("telePhone"));
		friend.setEmail(data.getString("email"));
		friend.setPinyin(data.getString("pinyin"));
		friend.setRemark(data.getString("noteName"));
		friend.setUserName(data.getString("userName"));
		friend.setGroupId(Long.parseLong(data.get("groupId").toString()));
		friend.setField4(data.optString("Field4", ""));
		friend.setActivated(data.optString("isActivated").equals("1"));
		// The owner is the current user rather than a value from the reply, so the delete in
		// saveFriend matches this user's own rows.
		friend.setOwnerId(myId);
		return friend;
	}

	/**
	 * 同一所有者下同一好友只留一条
	 */
	private void saveFriend(final Friend friend) {
		// The database work is handed to AsyncUtil, and any error in it is only logged.
		AsyncUtil.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final Dao<Friend, Long> friendDao = DBHelper.getInstance(getApplicationContext()).getFriendDao();
					friendDao.callBatchTasks(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// Removes every stored row for this userId and owner, whatever its id,
							// before createOrUpdate writes the new record by its id. Both steps
							// run inside one ORMLite batch.
							friendDao.executeRaw("delete from t_m_friend where userId=? and ownerId=?",
									friend.getUserId() + "", friend.getOwnerId() + "");
							friendDao.createOrUpdate(friend);
							return null;
						}
					});
				} catch (Exception e) {
					SeuLogUtil.error(e);
				}
			}
		});
	}

	private static class SearchUser {
		long userId;
		String userName;
		String deptName;
	}

	private class UserAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are user ids rather than positions.
			return users.get(position).userId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MsgFriendsAddActivity.this).inflate(R.layout.item_msg_friends_add,
						parent, false);
			}
			final SearchUser user = users.get(position);
			((TextView) convertView.findViewById(R.id.friends_add_item_name)).setText(user.userName);
			((TextView) convertView.findViewById(R.id.friends_add_item_dept)).setText(user.deptName);
			ShowHeadUtil.getInstance(MsgFriendsAddActivity.this).showNormalDetailHead(user.userId + "",
					(ImageView) convertView.findViewById(R.id.friends_add_item_head));
			// A new listener is set on each bind, so a recycled row always adds the user it now
			// shows.
			convertView.findViewById(R.id.friends_add_item_add).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isChecking) {
						isChecking = true;
						checkFriendById(user.userId, user.userName);
					}
				}
			});
			return convertView;
		}
	}
}
