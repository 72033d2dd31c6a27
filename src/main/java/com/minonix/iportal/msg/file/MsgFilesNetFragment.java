/*
 * Lists chat files in two steps on each reload. loadLocal fills the list from the chat table at
 * once; queryFromNet then asks the server and, on a good reply, clears the list and rebuilds it
 * from the server's messages. Both paths go through add, which drops chats without a file and
 * repeated chat ids, and then through refresh. A tap while not picking opens the file's detail
 * screen with the chat id and document.
 */
package com.minonix.iportal.msg.file;

import android.content.Intent;
import android.view.View;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogFileDetailActivity;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.List;

/**
 * "最近文件": the files sent and received in chats (the local file chats, then the server's list
 * from QUERY_DOCUMENT_LIST_URL), to pick again or to delete.
 */
public class MsgFilesNetFragment extends MsgFileListFragment {
	public static MsgFilesNetFragment newInstance() {
		return new MsgFilesNetFragment();
	}

	@Override
	protected void reload() {
		loadLocal();
		queryFromNet();
	}

	@Override
	protected void onOpen(FileItem item) {
		Intent intent = new Intent(getActivity(), DialogFileDetailActivity.class);
		intent.putExtra("chatId", item.getId());
		intent.putExtra("doc", item.getChatDocument());
		startActivity(intent);
	}

	private void loadLocal() {
		items.clear();
		try {
			Dao<Chat, String> chatDao = DBHelper.getInstance(getActivity()).getChatDao();
			// Fetches the current user's chats with contentType 12 and deliverStatus 2, newest
			// first. A database error is logged, and the page shows whatever was added before it.
			List<Chat> chats = chatDao.queryBuilder().orderBy("timeStamp", false).where()
					.eq("myId", "u:" + SeuMobileUtil.getCurrentUserId()).and().eq("contentType", 12).and()
					.eq("deliverStatus", 2).query();
			for (Chat chat : chats) {
				add(chat);
			}
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
		refresh();
	}

	private void add(Chat chat) {
		if (chat.getChatDocument().getFile() == null) {
			return;
		}
		// A linear scan by chat id keeps one row per chat when the same message arrives twice.
		for (FileItem item : items) {
			if (item.getId().equals(chat.getId())) {
				return;
			}
		}
		FileItem item = new FileItem();
		item.setId(chat.getId());
		item.setNet(true);
		item.setChatDocument(chat.getChatDocument());
		items.add(item);
	}

	private void refresh() {
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * {"result":"1","data":[message JSON of file chats, newest first]}.
	 */
	private void queryFromNet() {
		final String ownerId = "u:" + SeuMobileUtil.getCurrentUserId();
		RequestParams params = new RequestParams();
		params.put("ownerId", ownerId);
		SeuHttpClient.getClient().post(Urls.QUERY_DOCUMENT_LIST_URL, params, new SudyJsonHttpResponseHandler(true) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// A reply is ignored if it is missing, its result is not "1", or the fragment is
				// no longer added; the local list then stays as it was.
				if (response == null || !"1".equals(response.optString("result")) || !isAdded()) {
					return;
				}
				JSONArray data = response.optJSONArray("data");
				if (data == null) {
					return;
				}
				// The list is cleared only once a data array exists. A message that fails to parse
				// is logged and skipped without stopping the rest.
				items.clear();
				for (int i = 0; i < data.length(); i++) {
					JSONObject obj = data.optJSONObject(i);
					if (obj == null) {
						continue;
					}
					try {
						add(MessageSaveUtil.toChat(Message.fromJson(obj.toString()), ownerId));
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				refresh();
			}
		});
	}
}
