/*
 * Lets the current user forward a chat to one of their conversations. The conversations are loaded
 * newest first, keeping user targets and group boxes, and heads are fetched for the user targets.
 * A tap asks for confirmation. forward then builds a new chat with the same content and type,
 * addresses it to that conversation, hands it to ChatOperationUtil.sendChat and closes the screen.
 * The result toast comes later from the send callback.
 */
package com.minonix.iportal.msg.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Forward: pick the conversation (a person or a group) the chat in extra "refChat" is sent to.
 */
public class DialogRefSelectConvActivity extends SudyActivity {
	/**
	 * Null when the extra is absent; forward then just closes the screen.
	 */
	private Chat refChat;
	private List<Conversation> cons = new ArrayList<Conversation>();
	/**
	 * Keyed by numeric user id, and filled only for user-protocol targets.
	 */
	private Map<Long, ShowHeadResult> heads;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_list);
		DialogPersonActivity.initActionBar(this, "选择会话");
		refChat = (Chat) getIntent().getSerializableExtra("refChat");
		// The nologon_my image stands in while a box icon loads or when it fails.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nologon_my)
				.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true).cacheOnDisk(true).build();
		loadConversations();

		ListView listView = (ListView) findViewById(R.id.dialog_list_listview);
		TextView emptyView = (TextView) findViewById(R.id.dialog_list_empty);
		emptyView.setText(R.string.msg_ref_empty);
		// Decided once, because cons does not change after loadConversations.
		emptyView.setVisibility(cons.isEmpty() ? View.VISIBLE : View.GONE);
		listView.setAdapter(new ConvAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter shows cons in order, so position indexes it directly.
				final Conversation con = cons.get(position);
				AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
					@Override
					public void onConfirm() {
						forward(con);
					}
				}, "发送给" + con.getTargetName() + "？", "转发", "发送", "取消");
			}
		});
	}

	private void loadConversations() {
		// Same "u:<id>" owner form that ChatSession uses by default.
		String myId = "u:" + SeuMobileUtil.getCurrentUserId();
		List<String> ids = new ArrayList<String>();
		try {
			Dao<Conversation, Long> conDao = DBHelper.getInstance(this).getConversationDao();
			// Descending msgTimeStamp puts the most recent conversation first.
			for (Conversation con : conDao.queryBuilder().orderBy("msgTimeStamp", false).where().eq("userId", myId)
					.query()) {
				// User targets are kept and their path is collected for heads. Other targets are
				// kept only when they are group boxes, so other kinds of box cannot be chosen.
				Address addr = new Address(con.getTargetId());
				if (Address.USER_PROTOCOL.equals(addr.getProtocol())) {
					cons.add(con);
					ids.add(addr.getPath());
				} else if (con.getIsGroupBox() == 1) {
					cons.add(con);
				}
			}
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
		heads = ShowHeadUtil.getInstance(this).queryShowHeadResult(ids.toArray(new String[ids.size()]));
	}

	private void forward(Conversation con) {
		if (refChat == null) {
			finish();
			return;
		}
		// Only content and content type are copied from refChat; owner, target and speaker come
		// from the chosen conversation.
		Chat chat = ChatOperationUtil.refChat(this, refChat.getContent(), refChat.getContentType());
		chat.setMyId(con.getUserId());
		chat.setChatterId(con.getTargetId());
		chat.setChatterName(con.getTargetName());
		if (con.getIsGroupBox() == 1) {
			User user = SeuMobileUtil.getCurrentUser();
			chat.setImSpeakerId(con.getUserId());
			chat.setImSpeakerName(user == null ? "" : user.getUserName());
		}
		// The application context is passed because this activity finishes right after. The
		// callback shows "forwarded" for delivery status 2 and "failed" otherwise.
		ChatOperationUtil.sendChat(getApplicationContext(), chat, con.getTargetName(), con.getIsGroupBox(),
				new Runnable() {
					@Override
					public void run() {
						if (chat.getDeliverStatus() == 2) {
							ToastUtil.show("已转发");
						} else {
							ToastUtil.show("转发失败");
						}
					}
				});
		// Closes without waiting for the send to finish.
		finish();
	}

	/**
	 * Recycles row views and fills title, preview and icon from cons.
	 */
	private class ConvAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return cons.size();
		}

		@Override
		public Object getItem(int position) {
			return cons.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position itself; the click handler uses only the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(DialogRefSelectConvActivity.this).inflate(R.layout.item_dialog_list,
						parent, false);
			}
			Conversation con = cons.get(position);
			((TextView) convertView.findViewById(R.id.dialog_list_item_title)).setText(con.getTargetName());
			((TextView) convertView.findViewById(R.id.dialog_list_item_content)).setText(con.getMsgContent());
			ImageView icon = (ImageView) convertView.findViewById(R.id.dialog_list_item_icon);
			Address addr = new Address(con.getTargetId());
			if (Address.USER_PROTOCOL.equals(addr.getProtocol())) {
				// A user target's path is parsed as a long and used as the key into heads.
				long userId = Long.parseLong(addr.getPath());
				ShowHeadUtil.getInstance(DialogRefSelectConvActivity.this).showListHead(heads.get(userId), icon, userId);
			} else {
				// Any other target shows its box icon from GET_MESSAGE_BOX_URL with type=icon and
				// the target's path as boxId.
				ImageUtil.showNetWorkRoundImage(Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" + addr.getPath(), icon,
						options);
			}
			return convertView;
		}
	}
}
