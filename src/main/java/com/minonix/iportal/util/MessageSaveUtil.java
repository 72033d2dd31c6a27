package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.events.RefreshMainActivityEvent;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.MNotification.NewMessageNotice;

import org.json.JSONObject;

import java.sql.SQLException;
import java.util.List;

/**
 * Stores incoming and outgoing chats (t_m_chat) and keeps their conversation rows
 * (t_m_conversation: last content, time, unread count) in step.
 */
public class MessageSaveUtil {

	/** The target whose chat screen is showing; its incoming chats are read at once. */
	public static volatile String currentTargetId = "";

	/**
	 * Stores the received message as a chat of the current user and sets it on the event.
	 */
	public static void prepareEvent(ReceiveChatMsgEvent event, Context context) {
		User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			return;
		}
		Message msg = event.getMessage();
		// Chats are owned by "u:" plus the user id, the same form toChat compares the sender with.
		Chat chat = toChat(msg, "u:" + user.getId());
		JSONObject attrs = msg.getAttributes();
		String targetName = chat.getChatterName();
		// im_boxType "2" marks a group box. The flag only takes effect when the conversation is
		// first created.
		int isGroupBox = "2".equals(attrs.optString("im_boxType")) ? 1 : 0;
		// Only incoming chats add to the unread count.
		saveChat(context, chat, targetName, isGroupBox, chat.getInOut() == 0);
		event.setChat(chat);
	}

	/**
	 * A message (push, XMPP or HTTP JSON) as a chat of myId: from myId is outgoing, else incoming.
	 */
	public static Chat toChat(Message msg, String myId) {
		JSONObject attrs = msg.getAttributes();
		Chat chat = new Chat();
		chat.setId(msg.getId());
		chat.setMyId(myId);
		// A missing sender becomes "", so the chat is taken as incoming.
		String from = msg.getFrom() == null ? "" : msg.getFrom();
		String speakerId = attrs.optString("im_speakerId");
		if (from.equals(myId)) {
			chat.setInOut(1);
			chat.setChatterId(msg.getTo());
			chat.setChatterName(attrs.optString("im_toName"));
		} else {
			// In a box the sender is the box address. My own message coming back through it is
			// outgoing when im_speakerId is me.
			chat.setInOut(from.startsWith(Address.BOX_PROTOCOL + ":") && speakerId.equals(myId) ? 1 : 0);
			chat.setChatterId(from);
			chat.setChatterName(msg.getFromName());
		}
		chat.setMessageType(msg.getMessageType());
		chat.setContentType(msg.getContentType());
		chat.setContent(msg.getContent());
		// A missing or zero timestamp takes the local time of storing.
		chat.setTimeStamp(msg.getTimeStamp() > 0 ? msg.getTimeStamp() : System.currentTimeMillis());
		chat.setDeliverStatus(2);
		chat.setUploadState(1);
		// Outgoing chats are dealt with at once; incoming ones only when im_read is "1".
		chat.setDeal(chat.getInOut() == 1 || "1".equals(attrs.optString("im_read")));
		chat.setAttributes(attrs.toString());
		chat.setSummary(attrs.optString("im_summary"));
		chat.setImReadtype(attrs.optString("im_readtype"));
		chat.setImUnReadStyle(attrs.optString("im_unReadStyle"));
		chat.setImSysSubtype(attrs.optString("im_sysSubtype"));
		chat.setImFriendVerifyCommand(attrs.optString("im_friendVerifyCommand"));
		chat.setImSpeakerId(speakerId);
		chat.setImSpeakerName(attrs.optString("im_speakerName"));
		chat.setImLinkUrl(attrs.optString("im_linkUrl"));
		chat.setImFileId(attrs.optString("im_fileId"));
		chat.setImFileResId(attrs.optString("im_fileResId"));
		return chat;
	}

	/**
	 * Saves the chat and brings its conversation up to date; countUnread adds one unread
	 * message unless the conversation is on screen.
	 */
	public static void saveChat(Context context, Chat chat, String targetName, int isGroupBox, boolean countUnread) {
		try {
			Dao<Chat, String> chatDao = DBHelper.getInstance(context).getChatDao();
			Dao<Conversation, Long> convDao = DBHelper.getInstance(context).getConversationDao();
			chatDao.createOrUpdate(chat);

			// One conversation per user and target; the first match is used.
			Conversation con = convDao.queryBuilder().where().eq("userId", chat.getMyId()).and()
					.eq("targetId", chat.getChatterId()).queryForFirst();
			if (con == null) {
				con = new Conversation();
				con.setUserId(chat.getMyId());
				con.setTargetId(chat.getChatterId());
				con.setIsGroupBox(isGroupBox);
			}
			// An empty name never overwrites a stored one.
			if (targetName != null && targetName.length() > 0) {
				con.setTargetName(targetName);
			}
			// Only a chat at least as new as the shown one replaces the preview, so an older
			// message arriving late leaves the preview alone.
			if (chat.getTimeStamp() >= con.getMsgTimeStamp()) {
				String content = ChatOperationUtil.getContentFromChat(context, chat);
				// Incoming group chats show their speaker in the preview, as "Name:hello".
				if (isGroupBox == 1 && chat.getInOut() == 0 && chat.getImSpeakerName().length() > 0) {
					content = chat.getImSpeakerName() + ":" + content;
				}
				con.setMsgContent(content);
				con.setMsgTimeStamp(chat.getTimeStamp());
			}
			// Set on every save, even when the preview stays.
			con.setTimeStamp(System.currentTimeMillis());
			// Nothing is counted while this target's chat screen is open.
			if (countUnread && !chat.getChatterId().equals(currentTargetId)) {
				con.setUnReadCount(con.getUnReadCount() + 1);
				String myPath = new Address(chat.getMyId()).getPath();
				// The @ marker is set only for a tag carrying my address path as uid. It stays
				// until updateCurrentConversation clears it.
				if (chat.getContent().matches("(?s).*<at[^>]*uid=\"" + myPath + "\".*")) {
					con.setAtMessageId(chat.getId());
				}
			}
			convDao.createOrUpdate(con);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Whether an incoming message should raise the summary notification: not sent by me, not
	 * muted, and its conversation not on screen.
	 */
	public static boolean needNotice(Message msg) {
		User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			return false;
		}
		String myId = "u:" + user.getId();
		// My own messages, direct or echoed through a box as speaker, never notify.
		if (myId.equals(msg.getFrom()) || myId.equals(msg.getAttributes().optString("im_speakerId"))) {
			return false;
		}
		if (msg.getAttributes().optInt("im_mute") == 1) {
			return false;
		}
		return !currentTargetId.equals(msg.getFrom());
	}

	/**
	 * Unread totals of the current user's conversations for the summary notification; muted
	 * conversations are left out.
	 */
	public static NewMessageNotice getFromConversation(Context context) {
		NewMessageNotice notice = new NewMessageNotice();
		User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			return notice;
		}
		try {
			Dao<Conversation, Long> convDao = DBHelper.getInstance(context).getConversationDao();
			// Newest preview first, so the first row names the notification. Only unread
			// conversations with isTroubleFree 0 are taken.
			List<Conversation> list = convDao.queryBuilder().orderBy("msgTimeStamp", false).where()
					.eq("userId", "u:" + user.getId()).and().gt("unReadCount", 0).and().eq("isTroubleFree", 0)
					.query();
			int count = 0;
			for (Conversation con : list) {
				count += con.getUnReadCount();
			}
			notice.setMsgCount(count);
			notice.setConversationCount(list.size());
			if (list.size() > 0) {
				Conversation last = list.get(0);
				notice.setFromName(last.getTargetName());
				notice.setLastMessageContent(last.getMsgContent());
				// The newest stored chat of that conversation gives the message id; none leaves
				// the id unset.
				Chat chat = DBHelper.getInstance(context).getChatDao().queryBuilder().orderBy("timeStamp", false)
						.where().eq("myId", last.getUserId()).and().eq("chatterId", last.getTargetId())
						.queryForFirst();
				if (chat != null) {
					notice.setLastMessageId(chat.getId());
				}
			}
			notice.setVoiceTip(false);
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
		return notice;
	}

	/**
	 * Marks the conversation of myId with chatterId read: no unread count, no @ marker.
	 */
	public static void updateCurrentConversation(String myId, String chatterId, Context context) {
		try {
			Dao<Conversation, Long> convDao = DBHelper.getInstance(context).getConversationDao();
			// Clears both fields in place without loading the row; with no matching row nothing
			// changes.
			convDao.executeRaw("update t_m_conversation set unReadCount=0, atMessageId='' where userId=? and targetId=?",
					myId, chatterId);
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
		// Posted even when the update failed, so the list always refreshes.
		BusProvider.getInstance().post(new RefreshMainActivityEvent());
	}
}
