/*
 * Posts the app's single chat notification (id 52) and creates its channel. startNotification
 * schedules one summary task 500 ms later on a shared Timer. That task reads unread counts from
 * the conversation store, builds a title and a "sender:content" text, and passes them to notice.
 * The isRunning flag is set when a task is scheduled and cleared when it ends, so calls made in
 * between are dropped. Both notice overloads build and post the notification; the six-argument one
 * can open a link page instead of the main screen. On Android 8.0 and later,
 * createNotificationCategory must have created the "CHAT" channel first.
 */
package com.minonix.iportal.service.xmpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.msg.dialog.MsgLinkUrlsActivity;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

public class MNotification {
	private static final int NOTIFCAITON_ID = 52;
	/**
	 * volatile because the Timer thread clears it in the task's finally block while other threads
	 * read it in startNotification.
	 */
	private volatile boolean isRunning;
	/**
	 * A Timer runs its tasks one at a time on a single background thread.
	 */
	private Timer timer = new Timer();

	private static final MNotification INSTANCE = new MNotification();

	private long userId = 0;

	public static MNotification getInstance() {
		return INSTANCE;
	}

	public synchronized void startNotification(final Context context) {
		// A summary is already pending or running, so this call adds no second task.
		if (isRunning) {
			return;
		}
		isRunning = true;

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try {
					NewMessageNotice statistc = MessageSaveUtil
							.getFromConversation(context);
					int count = statistc.getMsgCount();
					// With nothing unread, nothing is posted; the finally block still clears
					// isRunning.
					if (count == 0) {
						return;
					}
					String format = context.getResources().getString(
							R.string.new_msg_notice_format1);
					String title = MessageFormat.format(format,
							statistc.getFromName(), count);

					// With several conversations, the title switches to conversation count and
					// message count, for example 3 chats and 7 messages, instead of the sender
					// name.
					if (statistc.getConversationCount() > 1) {
						format = context.getResources().getString(
								R.string.new_msg_notice_format2);
						title = MessageFormat.format(format,
								statistc.getConversationCount(), count);
					}

					String content = statistc.getLastMessageContent();
					// Previews over 20 characters are cut to their first 20 plus "...", so a
					// 25-character text shows 20 characters and the ellipsis.
					if (content != null && content.length() > 20) {
						content = content.substring(0, 20) + "...";
					}

					Chat chat = getChatById(statistc.getLastMessageId());
					// 如果最后一条消息有摘要的话，使用摘要
					String summary = chat == null ? null : chat.getSummary();

					// A null or empty summary keeps the truncated preview.
					if (summary != null && summary.length() > 0) {
						content = summary;
					}

					content = MessageFormat.format("{0}:{1}",
							statistc.getFromName(), content);

					String statusTitle = context.getResources().getString(
							R.string.new_msg_notice_title_format);
					statusTitle = MessageFormat.format(statusTitle,
							statistc.getFromName());
					// The same content string serves as both ticker argument and body; if voiceTip
					// is true, notice returns without posting.
					notice(context, content, title, content,
							statistc.isVoiceTip());
				} finally {
					// Cleared in finally so that an exception or early return still lets the next
					// startNotification schedule a task.
					isRunning = false;
				}
			}

			private Chat getChatById(String id) {
				try {
					// A null id becomes "-1" so queryForId gets a key; SQL errors are logged and
					// give null, which falls back to the preview.
					if (id == null) {
						id = "-1";
					}
					return DBHelper.getInstance(context).getChatDao()
							.queryForId(id);
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
					return null;
				}
			}
		};
		// 延迟500毫秒后汇总未读消息并发出通知
		timer.schedule(task, 500);
	}

	public void notice(Context context,String statusBar, String title,
			String msg, boolean voiceTip,String linkUrl) {
		Log.e("yang","yang :noticeStart1");
		// A true voiceTip posts nothing at all.
		if (voiceTip) {
			return;
		}
		Log.e("yang","yang :noticeStart2");
		userId = SeuMobileUtil.getCurrentUserId();
		Notification.Builder builder;
		// From Android 8.0 the builder is bound to the "CHAT" channel; earlier versions set max
		// priority on the notification itself.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			builder = new Notification.Builder(context,"CHAT");
		}else {
			builder = new Notification.Builder(context);
			builder.setPriority(Notification.PRIORITY_MAX);
		}
        builder.setSmallIcon(R.drawable.ic_launcher);
        String statusTitle = context.getResources().getString(
				R.string.new_msg_notice_title_format);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        Log.e("yang","yang :noticeStart3");
        // Sound plays only when the stored msgVoiceConfig is "1"; a missing or empty value counts
        // as "0", and a non-numeric value makes parseInt throw.
        String msgVoiceConfig_ = PreferenceUtil.getInstance(context).queryPersistUserString("msgVoiceConfig");
        if (msgVoiceConfig_ == null || msgVoiceConfig_.equals("")) {
			msgVoiceConfig_ = "0";
		}
        int msgVoiceConfig = Integer.parseInt(msgVoiceConfig_);
        if(msgVoiceConfig ==1) {
			builder.setDefaults(Notification.DEFAULT_SOUND);
	        // voiceTip is always false past the early return, so this branch ends with
	        // DEFAULT_SOUND.
	        if(!voiceTip) {
				builder.setDefaults(Notification.DEFAULT_SOUND);
	        } else {
	        	builder.setDefaults(0);
	        }
		} else {
			builder.setDefaults(0);
		}
        Intent mI;
        // A non-empty linkUrl opens the link page with it; otherwise the main screen opens with
        // showType "1".
        if (linkUrl != null && linkUrl.length() > 0) {
            mI = new Intent(context,MsgLinkUrlsActivity.class);
            mI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    mI.putExtra("linkUrls", linkUrl);
        } else {
            mI = new Intent(context,MainActivity.class);
            mI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    mI.putExtra("showType", "1");
        }

		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent, so
		// a tap carries the newest extras.
		PendingIntent mP = PendingIntent.getActivity(context, 0,
				mI, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(mP);
		Notification notification = builder.build();
        // Assigning flags overwrites any flags the builder set, leaving only auto-cancel so that a
        // tap dismisses the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // The ticker formats the status-bar string into the title-format resource.
        notification.tickerText = MessageFormat.format(statusTitle,statusBar);
		Log.e("yang","yang :noticeStart4");
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		//小米角标（待办数查询）
		if(Urls.AppBadge == 1&& SeuMobileUtil.getCurrentUser() != null && android.os.Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			nm.cancelAll();
		}
		if (Urls.AppBadge == 1&&SeuMobileUtil.getCurrentUser() != null&& android.os.Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            // The badge number comes from the stored "messageCount", not from the chat summary.
            int count = PreferenceUtil.getInstance(context).queryNotCleanUserInt("messageCount");
            Log.e("notice", "yang notice 普通push 待办数量获取:" + count);
            try {
                // Reflection reaches an extraNotification field and its setMessageCount method,
                // which are not part of the public Notification API; if either lookup fails, the
                // exception is printed and the notification still posts.
                Field field = notification.getClass()
                        .getDeclaredField("extraNotification");
                Object extraNotification = field.get(notification);
                Method method = extraNotification.getClass()
                        .getDeclaredMethod("setMessageCount", int.class);
                method.invoke(extraNotification,
                        count);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		Log.e("yang","yang :noticeStart5");
		// The id is always 52, so each new notice replaces the previous one instead of stacking.
		nm.notify(NOTIFCAITON_ID, notification);
	}

    /**
     * Same as the six-argument notice, but it always opens the main screen, and its badge branch
     * does not check for a logged-in user.
     */
    public void notice(Context context,String statusBar, String title, String msg, boolean voiceTip)
    {
        if (voiceTip) {
            return;
        }
        userId = SeuMobileUtil.getCurrentUserId();
        Notification.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder = new Notification.Builder(context,"CHAT");
        }else {
            builder = new Notification.Builder(context);
            builder.setPriority(Notification.PRIORITY_MAX);
        }
        builder.setSmallIcon(R.drawable.ic_launcher);
        String statusTitle = context.getResources().getString(
                R.string.new_msg_notice_title_format);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        Log.e("模拟", "本地模拟：" + msg);
        String msgVoiceConfig_ = PreferenceUtil.getInstance(context).queryPersistUserString("msgVoiceConfig");
        if (msgVoiceConfig_ == null || msgVoiceConfig_.equals("")) {
            msgVoiceConfig_ = "0";
        }
        int msgVoiceConfig = Integer.parseInt(msgVoiceConfig_);
        if(msgVoiceConfig ==1) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
            if(!voiceTip) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            } else {
                builder.setDefaults(0);
            }
        } else {
            builder.setDefaults(0);
        }
        Intent mI = new Intent(context, MainActivity.class);
        mI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mI.putExtra("showType", "1");
        PendingIntent mP = PendingIntent.getActivity(context, 0,
                mI, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(mP);
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.tickerText = MessageFormat.format(statusTitle,statusBar);
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        //小米角标（待办数查询）
        if(Urls.AppBadge == 1&&Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            nm.cancelAll();
        }
        if (Urls.AppBadge == 1&&Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            int count = PreferenceUtil.getInstance(context).queryNotCleanUserInt("messageCount");
            Log.e("notice", "yang notice 普通push 待办数量获取:" + count);
            try {
                Field field = notification.getClass()
                        .getDeclaredField("extraNotification");
                Object extraNotification = field.get(notification);
                Method method = extraNotification.getClass()
                        .getDeclaredMethod("setMessageCount", int.class);
                method.invoke(extraNotification,
                        count);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        nm.notify(NOTIFCAITON_ID, notification);
    }

	/**
	 * Unread summary returned by MessageSaveUtil.getFromConversation and read by the timer task;
	 * msgCount 0 stops the notice.
	 */
	public static class NewMessageNotice {

		private int msgCount;
		private String lastMessageContent;
		private String fromName;
		private int conversationCount;
		private boolean voiceTip;
		private String lastMessageId;

		public int getMsgCount() {
			return msgCount;
		}

		public void setMsgCount(int msgCount) {
			this.msgCount = msgCount;
		}

		public String getLastMessageContent() {
			return lastMessageContent;
		}

		public void setLastMessageContent(String lastMessageContent) {
			this.lastMessageContent = lastMessageContent;
		}

		public int getConversationCount() {
			return conversationCount;
		}

		public void setConversationCount(int conversationCount) {
			this.conversationCount = conversationCount;
		}

		public String getFromName() {
			return fromName;
		}

		public void setFromName(String fromName) {
			this.fromName = fromName;
		}

		public boolean isVoiceTip() {
			return voiceTip;
		}

		public void setVoiceTip(boolean voiceTip) {
			this.voiceTip = voiceTip;
		}

		public void setLastMessageId(String lastMessageId) {
			this.lastMessageId = lastMessageId;
		}

		public String getLastMessageId() {
			return lastMessageId;
		}

	}

	/**
	 * 删除自己的消息通知
	 * @param context
	 */
	public static void clearNotification(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only id 52, leaving any other notifications in place.
		nm.cancel(NOTIFCAITON_ID);
	}

	/**
	 * 创建聊天消息的通知渠道（Android 8.0 及以上）
	 * @param mCtx
	 */
    public void createNotificationCategory(Context mCtx) {
		// 如果是Android8.0，需要设置通知渠道
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			//获取通知管理器
			NotificationManager notificationManager = (NotificationManager)mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id must equal the "CHAT" id passed to the builder; the channel uses high
			// importance with vibration and lights on.
			NotificationChannel notificationChannel = new NotificationChannel("CHAT","聊天消息",NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.enableVibration(true);//开启震动
			notificationChannel.enableLights(true);//开启闪光灯
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}
}
