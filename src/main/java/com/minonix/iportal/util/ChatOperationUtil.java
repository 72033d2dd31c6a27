/*
 * Static helpers around chats: the unread count and muting from the conversation table, and
 * server-side message deletion and push feedback over HTTP. They also open the app behind an app
 * message, build previews, and read or write resource ids by content type. sendChat sends a chat
 * over XMPP and records its delivery status in the database.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.alibaba.fastjson.JSON;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Chat helpers shared by the conversation list, the chat screens and the push receivers.
 */
public class ChatOperationUtil {

	/**
	 * Called after a successful server deletion, once the local deletion has been tried.
	 */
	public interface DeleteMsgListener {
		void onDone();
	}

	/**
	 * Unread messages of the current user's conversations, muted ones left out.
	 */
	public static long localQueryConvCount(Context context) {
		long userId = SeuMobileUtil.getCurrentUserId();
		// An id of 0 gives 0 without querying.
		if (userId == 0) {
			return 0;
		}
		try {
			Dao<Conversation, Long> convDao = DBHelper.getInstance(context).getConversationDao();
			GenericRawResults<String[]> rs = convDao.queryRaw(
					"select sum(unReadCount) from t_m_conversation where userId=? and isTroubleFree=0", "u:" + userId);
			String[] row = rs.getFirstResult();
			rs.close();
			if (row != null && row[0] != null) {
				return Long.parseLong(row[0]);
			}
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		return 0;
	}

	public static boolean checkTroubleFree(Conversation con) {
		// True only for a flag of exactly 1.
		return con.getIsTroubleFree() == 1;
	}

	/**
	 * Tells the IM server that a pushed message arrived (extras as the push carried them).
	 */
	public static void pushFeedback(String extras) {
		RequestParams params = new RequestParams();
		// A null extras is sent as an empty string. The reply is left to the default handler.
		params.put("extras", extras == null ? "" : extras);
		params.put("userId", "u:" + SeuMobileUtil.getCurrentUserId());
		params.put("serialNo", SeuMobileUtil.getUserSerialNoMd5(SeuMobileUtil.getContext()));
		SeuHttpClient.getClient().post(Urls.PUSH_FEEDBACK_URL, params, new SudyJsonHttpResponseHandler(true) {
		});
	}

	/**
	 * Deletes messages on the server (msgIds "id1,id2,"), then locally; listener runs after.
	 */
	public static void deleteMsgFromNet(final Context context, final String msgIds, String ownerId,
			final DeleteMsgListener listener) {
		RequestParams params = new RequestParams();
		params.put("ownerId", ownerId);
		params.put("messageId", msgIds);
		SeuHttpClient.getClient().post(Urls.DELETE_MSG_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// Only result "1" removes the local rows. Anything else, or an HTTP failure, shows
				// a toast and never calls the listener.
				if (response != null && "1".equals(response.optString("result"))) {
					try {
						Dao<Chat, String> chatDao = DBHelper.getInstance(context).getChatDao();
						// Example: "a, b," yields "a" and "b"; the empty piece after the last
						// comma is skipped.
						for (String id : msgIds.split(",")) {
							if (id.trim().length() > 0) {
								chatDao.executeRaw("delete from t_m_chat where id=?", id.trim());
							}
						}
					} catch (SQLException e) {
						SeuLogUtil.error(e);
					}
					// This runs even when the local delete threw and was only logged.
					listener.onDone();
				} else {
					ToastUtil.show("删除失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				ToastUtil.show("删除失败");
			}
		});
	}

	/**
	 * Opens the app an app message (no link) comes from: attribute im_appId names the app.
	 */
	public static void openAppMsg(SherlockFragmentActivity ctx, Chat chat) {
		String appUrl = chat.getImAttrbutes("im_appUrl");
		String appId = chat.getImAttrbutes("im_appId");
		// The installed app named by im_appId is preferred. A non-numeric id is logged and falls
		// through to the link.
		if (appId.length() > 0) {
			MicroApp app = null;
			try {
				app = AppOperationUtil.load(Long.parseLong(appId));
			} catch (NumberFormatException e) {
				SeuLogUtil.error(e);
			}
			if (app != null) {
				AppOperationUtil.getInstance(ctx).openAppMethod(app);
				return;
			}
		}
		// With a link, the page opens in HtmlAppActivity titled with the chatter's name. With only
		// an unknown app id, the user is told the app is not installed, and with neither nothing
		// happens.
		if (appUrl.length() > 0) {
			Intent intent = new Intent(ctx, HtmlAppActivity.class);
			intent.putExtra("appUrl", appUrl);
			intent.putExtra("appName", chat.getChatterName());
			ctx.startActivity(intent);
		} else if (appId.length() > 0) {
			ToastUtil.show("该应用尚未安装");
		}
	}

	/**
	 * The one-line preview of a chat, as the conversation list shows it.
	 */
	public static String getContentFromChat(Context context, Chat chat) {
		// Types 1 and 10 show as an image and 4 and 11 as voice. 12 shows the file name, 13 a
		// location, 14 the link title, 15 a video and 16 the first news title. Any other type
		// shows the raw content.
		switch (chat.getContentType()) {
		case 1:
		case 10:
			return "[图片]";
		case 4:
		case 11:
			return "[语音]";
		case 12:
			return "[文件]" + chat.getChatDocument().getName();
		case 13:
			return "[位置]";
		case 14:
			String title = chat.getChatLink().getTitle();
			return "[链接]" + (title == null ? "" : title);
		case 15:
			return "[视频]";
		case 16:
			if (chat.getChatNews().getItems() != null && chat.getChatNews().getItems().size() > 0) {
				return "[新闻]" + chat.getChatNews().getItems().get(0).getTitle();
			}
			return "[新闻]";
		case 20:
			if (chat.getSummary().length() > 0) {
				return chat.getSummary();
			}
			// Without a summary, type 20 drops everything between angle brackets, so "<p>Hi
			// <b>all</b></p>" becomes "Hi all".
			return chat.getContent().replaceAll("<[^>]*>", "");
		default:
			return chat.getContent();
		}
	}

	/**
	 * A new outgoing chat with the given content, to be sent to a conversation picked later.
	 */
	public static Chat refChat(Context context, String content, int contentType) {
		Chat chat = new Chat();
		// The chat gets a fresh UUID id and deliverStatus 1, the same status sendChat sets before
		// sending.
		chat.setId(UUID.randomUUID().toString());
		chat.setMyId("u:" + SeuMobileUtil.getCurrentUserId());
		chat.setInOut(1);
		chat.setMessageType(1);
		chat.setContentType(contentType);
		chat.setContent(content);
		chat.setDeliverStatus(1);
		chat.setDeal(true);
		chat.setUploadState(1);
		chat.setTimeStamp(System.currentTimeMillis());
		return chat;
	}

	public static String getResId(Chat chat) {
		String resId = null;
		switch (chat.getContentType()) {
		case 1:
		case 10:
			ChatPhoto photo = chat.getChatPhoto();
			resId = photo.getPic() == null ? null : photo.getPic().getResId();
			break;
		case 4:
		case 11:
			ChatSound sound = chat.getChatSound();
			resId = sound.getAudio() == null ? null : sound.getAudio().getResId();
			break;
		case 12:
			ChatDocument doc = chat.getChatDocument();
			resId = doc.getFile() == null ? null : doc.getFile().getResId();
			break;
		default:
			break;
		}
		// Returns an empty string, never null, when the type has no resource or the nested object
		// is missing.
		return resId == null ? "" : resId;
	}

	public static String getThumbResId(Chat chat) {
		String resId = null;
		// Only photos and documents have thumbnails; every other type gives an empty string.
		if (chat.getContentType() == 1 || chat.getContentType() == 10) {
			ChatPhoto photo = chat.getChatPhoto();
			resId = photo.getThumb() == null ? null : photo.getThumb().getResId();
		} else if (chat.getContentType() == 12) {
			ChatDocument doc = chat.getChatDocument();
			resId = doc.getThumb() == null ? null : doc.getThumb().getResId();
		}
		return resId == null ? "" : resId;
	}

	public static void setResId(Chat chat, String resId) {
		switch (chat.getContentType()) {
		case 1:
		case 10:
			ChatPhoto photo = chat.getChatPhoto();
			if (photo.getPic() != null) {
				photo.getPic().setResId(resId);
				// The changed nested object is serialised back into content with fastjson, so the
				// new id is kept in the stored text. When pic, audio or file is absent, nothing
				// changes.
				chat.setContent(JSON.toJSONString(photo));
			}
			break;
		case 4:
		case 11:
			ChatSound sound = chat.getChatSound();
			if (sound.getAudio() != null) {
				sound.getAudio().setResId(resId);
				chat.setContent(JSON.toJSONString(sound));
			}
			break;
		case 12:
			ChatDocument doc = chat.getChatDocument();
			if (doc.getFile() != null) {
				doc.getFile().setResId(resId);
				chat.setContent(JSON.toJSONString(doc));
			}
			break;
		default:
			break;
		}
	}

	public static void setThumbResId(Chat chat, String thumbId) {
		if (chat.getContentType() == 1 || chat.getContentType() == 10) {
			ChatPhoto photo = chat.getChatPhoto();
			if (photo.getThumb() != null) {
				photo.getThumb().setResId(thumbId);
				// This is the same write-back as setResId, applied to the thumbnail.
				chat.setContent(JSON.toJSONString(photo));
			}
		} else if (chat.getContentType() == 12) {
			ChatDocument doc = chat.getChatDocument();
			if (doc.getThumb() != null) {
				doc.getThumb().setResId(thumbId);
				chat.setContent(JSON.toJSONString(doc));
			}
		}
	}

	/**
	 * Sends a chat over XMPP and records the outcome in deliverStatus: 2 delivered, 6/7 refused
	 * (the reply's code), 3 failed. The chat and its conversation are saved; done runs after, on
	 * the calling (main) thread.
	 */
	public static void sendChat(final Context context, final Chat chat, final String targetName,
			final int isGroupBox, final Runnable done) {
		chat.setDeliverStatus(1);
		// The chat is saved with status 1 before sending, then saved again by finish with the
		// outcome.
		MessageSaveUtil.saveChat(context, chat, targetName, isGroupBox, false);
		XMPPManager.getInstance().sendMessage(chat, new IQResponseHandler() {
			@Override
			protected void success(String content) {
				int status = 3;
				try {
					JSONObject json = new JSONObject(content);
					// Result "1" means delivered, and a positive server timeStamp is adopted.
					// Otherwise code "6" or "7" becomes that status, and any other reply,
					// including one that is not JSON, stays 3. Example: {"result":"0","code":"7"}
					// gives 7.
					if ("1".equals(json.optString("result"))) {
						status = 2;
						JSONObject data = json.optJSONObject("data");
						if (data != null && data.optLong("timeStamp") > 0) {
							chat.setTimeStamp(data.optLong("timeStamp"));
						}
					} else {
						String code = json.optString("code");
						if ("6".equals(code)) {
							status = 6;
						} else if ("7".equals(code)) {
							status = 7;
						}
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
				finish(status);
			}

			@Override
			protected void failure(int code, String message) {
				SeuLogUtil.error("sendChat", code + ":" + message);
				// Any handler failure, whether connection, timeout or server error, marks the chat
				// failed.
				finish(3);
			}

			private void finish(int status) {
				chat.setDeliverStatus(status);
				// uploadState is set to 1 only on delivery; otherwise it keeps its value.
				chat.setUploadState(status == 2 ? 1 : chat.getUploadState());
				MessageSaveUtil.saveChat(context, chat, targetName, isGroupBox, false);
				if (done != null) {
					done.run();
				}
			}
		});
	}
}
