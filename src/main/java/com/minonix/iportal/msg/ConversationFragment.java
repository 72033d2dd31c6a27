/*
 * Keeps the current user's conversation list in step with the local table and the server.
 * loadLocal reads the rows owned by "u:" + userId, newest message first, and refreshes the shared
 * head-image map for user targets. queryFromNet posts ownerId to QUERY_SESSION_LIST_URL and merges
 * each returned session through saveSessions. It then reloads the list and posts
 * HttpQueryConvsEvent. Both run on each resume. Chat and refresh events, received only between
 * onResume and onPause, reload the local rows on the UI thread. cons and map are handed to
 * ConversationAdapter once and changed in place.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.HttpQueryConvsEvent;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.events.RefreshMainActivityEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conversation list of the current user: the local t_m_conversation rows, brought up to
 * date from QUERY_SESSION_LIST_URL each time the list shows.
 */
public class ConversationFragment extends SudyFragment {
	/** Head images of the "u:" targets on the list, by user id; ConversationAdapter reads it. */
	public static Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

	private ListView listView;
	private TextView emptyView;
	/**
	 * Cleared and refilled by loadLocal; the adapter holds this same list.
	 */
	private List<Conversation> cons = new ArrayList<Conversation>();
	private ConversationAdapter adapter;

	public static ConversationFragment newInstance() {
		return new ConversationFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_conversation, container, false);
		listView = (ListView) view.findViewById(R.id.conversation_listview);
		emptyView = (TextView) view.findViewById(R.id.conversation_empty);
		adapter = new ConversationAdapter(activity, cons, map);
		listView.setAdapter(adapter);
		view.findViewById(R.id.conversation_search_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, MsgConversationSearchActivity.class));
				activity.overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// the search screen pauses the (global) image loader when it closes
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
		loadLocal();
		queryFromNet();
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Subscribe
	public void onReceiveChat(ReceiveChatMsgEvent event) {
		reloadOnUi();
	}

	@Subscribe
	public void onRefresh(RefreshMainActivityEvent event) {
		reloadOnUi();
	}

	private void reloadOnUi() {
		// A null activity means the fragment is not attached, so there is nothing to redraw.
		if (activity == null) {
			return;
		}
		// posted, so that a delete in the adapter (which posts RefreshMainActivityEvent) ends before the list reloads
		listView.post(new Runnable() {
			@Override
			public void run() {
				// The fragment may have been detached by the time the posted task runs.
				if (isAdded()) {
					loadLocal();
				}
			}
		});
	}

	private void loadLocal() {
		cons.clear();
		long userId = SeuMobileUtil.getCurrentUserId();
		// A userId of 0 is treated as no logged-in user: the list stays empty and the empty text
		// shows; queryFromNet returns early on the same value.
		if (userId != 0) {
			SeuMobileUtil.initChatAndConv(activity);
			try {
				Dao<Conversation, Long> conDao = DBHelper.getInstance(activity).getConversationDao();
				cons.addAll(conDao.queryBuilder().orderBy("msgTimeStamp", false).where().eq("userId", "u:" + userId)
						.query());
			} catch (SQLException e) {
				SeuLogUtil.error(e);
			}
		}
		List<String> ids = new ArrayList<String>();
		for (Conversation con : cons) {
			Address addr = new Address(con.getTargetId());
			// Only user-protocol targets contribute a head-image id; targets of other protocols
			// get none.
			if (Address.USER_PROTOCOL.equals(addr.getProtocol())) {
				ids.add(addr.getPath());
			}
		}
		Map<Long, ShowHeadResult> heads = ShowHeadUtil.getInstance(activity).queryShowHeadResult(
				ids.toArray(new String[ids.size()]));
		// Replaced rather than merged, so heads of users no longer on the list drop out.
		map.clear();
		map.putAll(heads);
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(cons.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Pulls the session list: {"result":"1","data":[{targetId, targetName, msgContent,
	 * msgTimeStamp, unReadCount, isGroupBox, isTroubleFree, atMessageId}]}.
	 */
	private void queryFromNet() {
		long userId = SeuMobileUtil.getCurrentUserId();
		if (userId == 0) {
			return;
		}
		final String ownerId = "u:" + userId;
		RequestParams params = new RequestParams();
		params.put("ownerId", ownerId);
		SeuHttpClient.getClient().post(Urls.QUERY_SESSION_LIST_URL, params, new SudyJsonHttpResponseHandler(true) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// A reply whose result is not "1", or one without a data array, leaves both the
				// table and the list untouched.
				if (response == null || !"1".equals(response.optString("result"))) {
					return;
				}
				JSONArray data = response.optJSONArray("data");
				if (data == null) {
					return;
				}
				// Saved even if the fragment has been detached; only the reload needs isAdded.
				saveSessions(ownerId, data);
				if (isAdded()) {
					loadLocal();
				}
				BusProvider.getInstance().post(new HttpQueryConvsEvent());
			}
		});
	}

	private void saveSessions(String ownerId, JSONArray data) {
		try {
			// Uses the context from SeuMobileUtil rather than activity, because this can run after
			// the fragment is detached.
			Dao<Conversation, Long> conDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getConversationDao();
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.optJSONObject(i);
				// Entries without a targetId are skipped, since the target id is half of the
				// lookup key.
				if (obj == null || obj.optString("targetId").length() == 0) {
					continue;
				}
				String targetId = obj.optString("targetId");
				// Looked up by owner and target, so the table keeps one row per pair; a new row is
				// built when none exists.
				Conversation con = conDao.queryBuilder().where().eq("userId", ownerId).and().eq("targetId", targetId)
						.queryForFirst();
				if (con == null) {
					con = new Conversation();
					con.setUserId(ownerId);
					con.setTargetId(targetId);
				}
				// An empty targetName keeps the stored name.
				if (obj.optString("targetName").length() > 0) {
					con.setTargetName(obj.optString("targetName"));
				}
				long msgTimeStamp = obj.optLong("msgTimeStamp");
				// Only a timestamp at least as new as the stored one replaces the last message:
				// with 2000 stored and 1500 received, the local text stays while the unread count
				// and flags below still update.
				if (msgTimeStamp >= con.getMsgTimeStamp()) {
					con.setMsgContent(obj.optString("msgContent"));
					con.setMsgTimeStamp(msgTimeStamp);
				}
				// These fields always take the server's values; missing keys become 0 or "".
				con.setUnReadCount(obj.optInt("unReadCount"));
				con.setIsGroupBox(obj.optInt("isGroupBox"));
				con.setIsTroubleFree(obj.optInt("isTroubleFree"));
				con.setAtMessageId(obj.optString("atMessageId"));
				// This is the local time of the sync, not a server value.
				con.setTimeStamp(System.currentTimeMillis());
				conDao.createOrUpdate(con);
			}
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
	}
}
