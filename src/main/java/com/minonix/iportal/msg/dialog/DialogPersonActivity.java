/*
 * Runs a one-to-one chat screen by handing nearly all the work to ChatSession. The session owns
 * the chat list and head map that the adapter renders. onCreate builds the session, asks the
 * overridable newAdapter for an adapter, then calls bind. bind wires the input bar, restores the
 * draft, shows the history stored in the database and then fetches server history, which is merged
 * into the database and reloaded. onResume and onPause register and unregister the session on the
 * event bus and set MessageSaveUtil.currentTargetId, so incoming, progress and adapter events
 * reach it only while the screen is showing. Sending goes through ChatOperationUtil, and a file
 * chat is first uploaded when it has no server resource.
 */
package com.minonix.iportal.msg.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.alibaba.fastjson.JSON;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.MsgAdapterEvent;
import com.minonix.iportal.events.ProgressEvent;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.file.MsgFileSelectActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.constant.ConfigConstant;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One-to-one chat (or the messages of a notice box "b:..."): history, sending text and files,
 * resending, incoming chats, draft and read state. Extras: userId ("u:<me>", may be empty),
 * targetId, targetName.
 */
public class DialogPersonActivity extends SudyActivity {
	/**
	 * Created in onCreate; onResume, onPause and onActivityResult all forward to it.
	 */
	private ChatSession session;
	private DialogPersonAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_chat);
		// isGroupBox 0 means new chats get no speaker fields and only the target's head is looked
		// up.
		session = new ChatSession(this, getIntent(), 0);
		initActionBar(this, session.targetName);
		ViewGroup rootCon = (ViewGroup) findViewById(R.id.dialog_root_con);
		// newAdapter is the hook a subclass overrides to render rows differently. The adapter is
		// given the session's own list and map, so session changes appear after
		// notifyDataSetChanged.
		adapter = newAdapter(session.chatList, session.map, rootCon);
		// A target whose id starts with the box protocol prefix is read-only, so its input bar is
		// hidden even when sending is otherwise allowed.
		boolean canSend = session.canSend() && !session.targetId.startsWith(Address.BOX_PROTOCOL + ":");
		// A null fragment sends the file picker's result back to this activity's onActivityResult.
		session.bind(rootCon, adapter, canSend, null);
	}

	DialogPersonAdapter newAdapter(List<Chat> chatList, Map<Long, ShowHeadResult> map, ViewGroup rootCon) {
		return new DialogPersonAdapter(this, chatList, map, rootCon);
	}

	/**
	 * Shared by the other screens in this package. The custom bar's left button finishes the given
	 * activity, and its right button is hidden but still takes space.
	 */
	static void initActionBar(final SudyActivity activity, String title) {
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setCustomView(R.layout.actionbar_common_two);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		View customView = actionBar.getCustomView();
		View left = customView.findViewById(R.id.left_actionbar_base);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		customView.findViewById(R.id.right_actionbar_base).setVisibility(View.INVISIBLE);
		TextView titleView = (TextView) customView.findViewById(R.id.title_actionbar_base);
		titleView.setText(title);
		// Under the theme numbered DifferentThemeNum_IsSuda the bar and back button take the
		// suda_bg colour, and the back icon and title colour change with them.
		if (SettingManager.getInitBarNum(activity) == ConfigConstant.DifferentThemeNum_IsSuda) {
			customView.setBackgroundColor(activity.getResources().getColor(R.color.suda_bg));
			left.setBackgroundColor(activity.getResources().getColor(R.color.suda_bg));
			((android.widget.ImageView) customView.findViewById(R.id.leftFun_actionbar_base))
					.setImageResource(R.drawable.red_back);
			titleView.setTextColor(activity.getResources().getColor(R.color.actionbar_bg_normal));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		session.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		session.pause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed on; the session decides which request codes matter.
		session.onResult(requestCode, resultCode, data);
	}

	/**
	 * What both chat hosts share: the chat list and head map the adapters are given, loading and
	 * syncing history, sending, resending, receiving, the draft and the read state.
	 */
	static class ChatSession {
		final SherlockFragmentActivity activity;
		/**
		 * The owner id that every query, request and new chat uses, in the form "u:<id>".
		 */
		final String userId;
		final String targetId;
		final String targetName;
		/**
		 * 1 marks a group box, where chats carry their own speaker; any other value is treated as
		 * one-to-one.
		 */
		final int isGroupBox;
		/**
		 * The same list object the adapter shows; it is cleared and refilled, never replaced.
		 */
		final List<Chat> chatList = new ArrayList<Chat>();
		final Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
		/**
		 * adapter, listView and input are null until bind runs, and resume, pause, loadLocal and
		 * sending all rely on them.
		 */
		private BaseAdapter adapter;
		private ListView listView;
		private EditText input;
		private SherlockFragment fragment;

		/**
		 * A missing or empty userId falls back to the current user. Null target id and name become
		 * "", so the equals and startsWith calls made later cannot throw.
		 */
		ChatSession(SherlockFragmentActivity activity, Intent intent, int isGroupBox) {
			this.activity = activity;
			String uid = intent.getStringExtra("userId");
			if (uid == null || uid.length() == 0) {
				uid = "u:" + SeuMobileUtil.getCurrentUserId();
			}
			this.userId = uid;
			String tid = intent.getStringExtra("targetId");
			this.targetId = tid == null ? "" : tid;
			String name = intent.getStringExtra("targetName");
			this.targetName = name == null ? "" : name;
			this.isGroupBox = isGroupBox;
		}

		/**
		 * Sending is off for two client types and whenever the SendMsg setting says it is not
		 * needed.
		 */
		boolean canSend() {
			return Urls.TargetType != ConfigConstant.ClientType_shtvu && Urls.TargetType != ConfigConstant.ClientType_suda && Urls.SendMsg != ConfigConstant.SendMsg_NotNeed;
		}

		/**
		 * fragment, when set, receives the file picker's result instead of the activity.
		 */
		void bind(View root, BaseAdapter adapter, boolean canSend, SherlockFragment fragment) {
			this.adapter = adapter;
			this.fragment = fragment;
			listView = (ListView) root.findViewById(R.id.dialog_listview);
			listView.setAdapter(adapter);
			input = (EditText) root.findViewById(R.id.dialog_input);
			View inputLayout = root.findViewById(R.id.dialog_input_layout);
			if (!canSend) {
				inputLayout.setVisibility(View.GONE);
			}
			// The draft is kept per target; for a target "u:42" the key is "lastContent_u:42".
			String draft = PreferenceUtil.getInstance(activity).queryCacheUserString("lastContent_" + targetId);
			if (draft != null && draft.length() > 0) {
				input.setText(draft);
				// Puts the cursor after the restored draft.
				input.setSelection(draft.length());
			}
			root.findViewById(R.id.dialog_send).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendText();
				}
			});
			root.findViewById(R.id.dialog_add_file).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoftInputUtil.hideSoftInput(v);
					// The picker returns to the fragment when one was bound, otherwise to the
					// activity.
					MsgFileSelectActivity.startActivity(activity, MsgFileSelectActivity.FROM_TYPE_1,
							ChatSession.this.fragment);
				}
			});
			// The database is shown first so the list fills at once; queryFromNet reloads it when
			// the server answers.
			loadLocal();
			queryFromNet();
		}

		void resume() {
			// the search screen pauses the (global) image loader when it is left for a chat
			ImageLoader.getInstance().resume();
			// Lets MessageSaveUtil know which conversation is open; pause sets it back to "".
			MessageSaveUtil.currentTargetId = targetId;
			BusProvider.getInstance().register(this);
			// Every resume marks the conversation read again, both locally and on the server.
			markRead();
		}

		void pause() {
			// Unregisters before the draft is saved, so no bus event reaches a paused screen.
			BusProvider.getInstance().unregister(this);
			MessageSaveUtil.currentTargetId = "";
			saveDraft();
		}

		/**
		 * Whitespace-only input stores an empty draft with time 0, which clears any earlier draft.
		 * Any other text is stored as is, together with the current time.
		 */
		private void saveDraft() {
			String text = input.getText().toString();
			PreferenceUtil pref = PreferenceUtil.getInstance(activity);
			if (text.trim().length() > 0) {
				pref.saveCacheUser("lastContent_" + targetId, text);
				pref.saveCacheUser("lastTime_" + targetId, System.currentTimeMillis());
			} else {
				pref.saveCacheUser("lastContent_" + targetId, "");
				pref.saveCacheUser("lastTime_" + targetId, 0L);
			}
		}

		void loadLocal() {
			// Rebuilt from scratch. On an SQL error the list stays empty, but the view is still
			// redrawn.
			chatList.clear();
			try {
				Dao<Chat, String> chatDao = DBHelper.getInstance(activity).getChatDao();
				// Chats come in ascending timeStamp order, so the newest is last and selecting
				// size - 1 scrolls to it.
				chatList.addAll(chatDao.queryBuilder().orderBy("timeStamp", true).where().eq("myId", userId).and()
						.eq("chatterId", targetId).query());
			} catch (SQLException e) {
				SeuLogUtil.error(e);
			}
			refreshHeads();
			adapter.notifyDataSetChanged();
			listView.setSelection(chatList.size() - 1);
		}

		/**
		 * In a group box every distinct user-protocol speaker is collected; speakers with paths 7,
		 * 7 and 9 give the ids 7 and 9. Otherwise only the target is collected, and only if it is
		 * a user. The map is then replaced as a whole.
		 */
		private void refreshHeads() {
			Set<String> ids = new LinkedHashSet<String>();
			if (isGroupBox == 1) {
				for (Chat chat : chatList) {
					Address addr = new Address(chat.getImSpeakerId());
					if (Address.USER_PROTOCOL.equals(addr.getProtocol())) {
						ids.add(addr.getPath());
					}
				}
			} else {
				Address addr = new Address(targetId);
				if (Address.USER_PROTOCOL.equals(addr.getProtocol())) {
					ids.add(addr.getPath());
				}
			}
			Map<Long, ShowHeadResult> heads = ShowHeadUtil.getInstance(activity).queryShowHeadResult(
					ids.toArray(new String[ids.size()]));
			map.clear();
			map.putAll(heads);
		}

		/**
		 * History from QUERY_MSG_LIST_URL: {"result":"1","data":[message JSON, ...]}; chats
		 * already stored keep their local state.
		 */
		private void queryFromNet() {
			RequestParams params = new RequestParams();
			params.put("ownerId", userId);
			params.put("targetId", targetId);
			SeuHttpClient.getClient().post(Urls.QUERY_MSG_LIST_URL, params, new SudyJsonHttpResponseHandler(true) {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					// A null response or a result other than "1" is dropped silently, and the list
					// keeps its local content.
					if (response == null || !"1".equals(response.optString("result"))) {
						return;
					}
					JSONArray data = response.optJSONArray("data");
					// Nothing is written once the activity is finishing.
					if (data == null || activity.isFinishing()) {
						return;
					}
					try {
						Dao<Chat, String> chatDao = DBHelper.getInstance(activity).getChatDao();
						for (int i = 0; i < data.length(); i++) {
							JSONObject obj = data.optJSONObject(i);
							if (obj == null) {
								continue;
							}
							Message msg = Message.fromJson(obj.toString());
							// Messages with no id, or already stored, are skipped, so the local
							// delivery and upload state is not overwritten by the server's copy.
							if (msg.getId() == null || chatDao.queryForId(msg.getId()) != null) {
								continue;
							}
							chatDao.createOrUpdate(MessageSaveUtil.toChat(msg, userId));
						}
					} catch (SQLException e) {
						SeuLogUtil.error(e);
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
					// Runs even after an SQL error partway through, so the chats written before it
					// still appear.
					loadLocal();
				}
			});
		}

		/**
		 * The conversation is read: local unread count and @ marker cleared, the server told, the
		 * message notification removed.
		 */
		private void markRead() {
			// The local conversation is updated first, then the notification is cleared, then the
			// server is told; the server's reply is handled only by the base handler.
			MessageSaveUtil.updateCurrentConversation(userId, targetId, activity);
			MNotification.clearNotification(activity);
			RequestParams params = new RequestParams();
			params.put("ownerId", userId);
			params.put("targetId", targetId);
			SeuHttpClient.getClient().post(Urls.SET_SESSION_READ_URL, params, new SudyJsonHttpResponseHandler(true) {
			});
		}

		private Chat newChat(String content, int contentType) {
			// refChat builds the base chat from content and type; the lines below address it to
			// this conversation.
			Chat chat = ChatOperationUtil.refChat(activity, content, contentType);
			chat.setMyId(userId);
			chat.setChatterId(targetId);
			chat.setChatterName(targetName);
			// In a group box the owner is also the speaker, with the current user's name, or ""
			// when there is no current user.
			if (isGroupBox == 1) {
				User user = SeuMobileUtil.getCurrentUser();
				chat.setImSpeakerId(userId);
				chat.setImSpeakerName(user == null ? "" : user.getUserName());
			}
			return chat;
		}

		private void sendText() {
			String text = input.getText().toString();
			// Whitespace-only input is ignored. Otherwise the input is cleared and the chat is
			// shown at once, before sending finishes.
			if (text.trim().length() == 0) {
				return;
			}
			input.setText("");
			Chat chat = newChat(text, 0);
			chatList.add(chat);
			adapter.notifyDataSetChanged();
			listView.setSelection(chatList.size() - 1);
			send(chat);
		}

		private void send(Chat chat) {
			// The Runnable given to sendChat only redraws the list.
			ChatOperationUtil.sendChat(activity, chat, targetName, isGroupBox, new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}

		/**
		 * Uploads the file (when the chat has no resource on the server yet), then sends.
		 */
		private void uploadAndSend(final Chat chat, String path) {
			final File file = new File(path);
			// An existing resource id, or a file that is no longer on disk, skips the upload and
			// sends the chat directly.
			if (ChatOperationUtil.getResId(chat).length() > 0 || !file.exists()) {
				send(chat);
				return;
			}
			// The chat is stored with upload state 0 before the limit check, which is
			// asynchronous.
			chat.setUploadState(0);
			MessageSaveUtil.saveChat(activity, chat, targetName, isGroupBox, false);
			// boxId is a shared static, so it is set here and again in checkDone before the file
			// is handled.
			SeuMobileUtil.boxId = targetId;
			SeuMobileUtil.checkLimitAndSpace(file.length(), new SeuMobileUtil.CheckLimitSpaceListener() {
				@Override
				public void checkDone() {
					// another upload may have set the shared target while the check ran
					SeuMobileUtil.boxId = targetId;
					SeuMobileUtil.checkFileExist(chat.getId(), file, new SeuMobileUtil.UploadFileListener() {
						@Override
						public void uploadDone(String resId, String thumbId) {
							// An empty or null resource id counts as a failed upload.
							if (resId == null || resId.length() == 0) {
								failed(chat);
								return;
							}
							ChatOperationUtil.setResId(chat, resId);
							if (thumbId != null && thumbId.length() > 0) {
								ChatOperationUtil.setThumbResId(chat, thumbId);
							}
							// State 1 is set only after the resource ids have been stored on the
							// chat.
							chat.setUploadState(1);
							send(chat);
						}
					});
				}

				@Override
				public void checkFail() {
					failed(chat);
				}
			});
		}

		private void failed(Chat chat) {
			// Delivery status 3 is stored and shown; a later MsgAdapterEvent for this chat tries
			// again.
			chat.setDeliverStatus(3);
			MessageSaveUtil.saveChat(activity, chat, targetName, isGroupBox, false);
			adapter.notifyDataSetChanged();
		}

		@Subscribe
		public void onAdapterEvent(MsgAdapterEvent event) {
			// An event with a chat resends it, but only for this target. A file path means the
			// file is uploaded first.
			if (event.getChat() != null) {
				Chat chat = event.getChat();
				if (!targetId.equals(chat.getChatterId())) {
					return;
				}
				String path = event.getFilePath();
				if (path != null && path.length() > 0) {
					uploadAndSend(chat, path);
				} else {
					send(chat);
				}
			} else {
				// A chat was deleted; the conversation keeps the time of the newest one left.
				try {
					Dao<Conversation, Long> convDao = DBHelper.getInstance(activity).getConversationDao();
					// When the session's list is empty, the conversation's preview text is cleared
					// as well as its time being set.
					if (chatList.isEmpty()) {
						convDao.executeRaw(
								"update t_m_conversation set msgContent=?, msgTimeStamp=? where userId=? and targetId=?",
								"", "" + event.getTimeStamp(), userId, targetId);
					} else {
						convDao.executeRaw("update t_m_conversation set msgTimeStamp=? where userId=? and targetId=?",
								"" + event.getTimeStamp(), userId, targetId);
					}
				} catch (SQLException e) {
					SeuLogUtil.error(e);
				}
			}
		}

		@Subscribe
		public void onReceiveChat(ReceiveChatMsgEvent event) {
			Chat chat = event.getChat();
			// Chats for another target, or owned by another user, are ignored.
			if (chat == null || !targetId.equals(chat.getChatterId()) || !userId.equals(chat.getMyId())) {
				return;
			}
			// A chat whose id is already listed is dropped, for example one already picked up by
			// the reload after queryFromNet.
			for (Chat c : chatList) {
				if (c.getId().equals(chat.getId())) {
					return;
				}
			}
			chatList.add(chat);
			// In a group box a new chat can bring a new speaker, so the heads are collected again.
			refreshHeads();
			adapter.notifyDataSetChanged();
			listView.setSelection(chatList.size() - 1);
			// A chat that arrives while the screen is open is read at once.
			markRead();
		}

		// A file's upload or download progress moved; its row reads SettingManager.FILE_PROCESS.
		@Subscribe
		public void onProgress(ProgressEvent event) {
			adapter.notifyDataSetChanged();
		}

		void onResult(int requestCode, int resultCode, Intent data) {
			// Codes 3004 and 3031 reload from the database. Code 999 with RESULT_OK carries the
			// picker's selected files.
			if (requestCode == 3004 || requestCode == 3031) {
				loadLocal();
			} else if (requestCode == 999 && resultCode == Activity.RESULT_OK && data != null) {
				@SuppressWarnings("unchecked")
				ArrayList<ChatFile> files = (ArrayList<ChatFile>) data.getSerializableExtra("fileItemSelectList");
				if (files != null) {
					sendFiles(files);
				}
			}
		}

		/**
		 * Each picked file becomes its own chat of content type 12, holding a ChatDocument as
		 * JSON. It is shown at once, then either sent or uploaded first.
		 */
		private void sendFiles(List<ChatFile> files) {
			for (ChatFile file : files) {
				ChatDocument doc = new ChatDocument();
				ChatFile chatFile = new ChatFile();
				chatFile.setFormat(file.getFormat());
				chatFile.setSize(file.getSize());
				// A file with localNet 1 already has a server resource. Its id gets the
				// "ref:<chatId>:" prefix unless it already starts with "ref", so chatId c1 and
				// resId r9 give "ref:c1:r9".
				if (file.getLocalNet() == 1) {
					String resId = file.getResId() == null ? "" : file.getResId();
					if (!resId.startsWith("ref")) {
						resId = "ref:" + file.getChatId() + ":" + resId;
					}
					chatFile.setResId(resId);
					chatFile.setSrc(file.getSrc());
					doc.setName(file.getName());
				} else {
					// Any other file is a local path; its file name becomes the document name, and
					// it is uploaded before sending.
					chatFile.setPath(file.getPath());
					doc.setName(new File(file.getPath()).getName());
				}
				doc.setFile(chatFile);
				Chat chat = newChat(JSON.toJSONString(doc), 12);
				chatList.add(chat);
				adapter.notifyDataSetChanged();
				listView.setSelection(chatList.size() - 1);
				if (file.getLocalNet() == 1) {
					send(chat);
				} else {
					uploadAndSend(chat, file.getPath());
				}
			}
		}
	}
}
