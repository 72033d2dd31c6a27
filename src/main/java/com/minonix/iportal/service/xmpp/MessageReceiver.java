/*
 * Handles JPush broadcasts. A registration id is rebroadcast for the app to pick up, and
 * notification arrival and opening are only logged. Custom messages are queued on a shared
 * single-thread executor, where PushInvoke parses them and skips ids already recorded in the push
 * table. It then either posts a chat notification with badge and feedback, or hands the message to
 * MessageExplainer. A custom message that reaches the dispatch step ends with a FLAG_RECEIVER_PUSH
 * broadcast carrying the message as JSON.
 */
package com.minonix.iportal.service.xmpp;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.msg.PushMessage;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.js.EventListenerCall;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {
	public static final String RECEIVE_NEW_MSG = "com.minonix.iportal.service.xmpp.MessageReceiver_receive_new_msg";
	private static final String TAG = "MessageReceiver";
	/**
	 * Static, so every receiver instance shares one worker; custom messages are handled one at a
	 * time in arrival order, off the broadcast thread.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	private NotificationManager nm;
	
	static {
		Log.d(TAG, MessageReceiver.class.getName() + ".class loaded");
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (nm == null) {
			nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		final Bundle bundle = intent.getExtras();
		
		// Both flags are set before any action check, so every broadcast, handled or not, marks
		// the process this way.
		PreferenceUtil.isDefault = false;
		PreferenceUtil.setMainProccess(true);
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			Log.d(TAG, "JPush用户注册成功");
			String jpushId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "JPush用户注册成功" + jpushId);
			// The id is passed on by broadcast rather than stored here; a listener for this action
			// reads it from the extra key jpushId.
			Intent cIntent = new Intent("com.minonix.iportal.util.SeuMobileUtil_jpushId");
			cIntent.putExtra("jpushId", jpushId);
			context.sendBroadcast(cIntent);
		}
        else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Log.e(TAG, "接收到推送下来的自定义消息");
            // Parsing and database work run on the executor while onReceive returns at once, so
            // the intent is carried into PushInvoke.
            executor.execute(new PushInvoke(context, intent));
            
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Log.d(TAG, "接收到推送下来的通知");
            receivingNotification(context, bundle);
            
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.d(TAG, "用户点击打开了通知");
            openNotification(context, bundle);
        } else {
        	Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
	}
	
	
     private void openNotification(Context context, Bundle bundle){
            String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
            System.out.println(extras);
    }                        
    
    private void receivingNotification(Context context, Bundle bundle){
        String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
        Log.d(TAG, " title : " + title);
        String message = bundle.getString(JPushInterface.EXTRA_ALERT);
        Log.d(TAG, "message : " + message);
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        Log.d(TAG, "extras : " + extras);
    }
	
    /**
     * Holds the context and intent given at queue time and reads the extras only when it runs.
     */
    class PushInvoke implements Runnable {
    	private Context context;
		private Intent intent;
		
		public PushInvoke(Context context, Intent intent) {
			this.context = context;
			this.intent = intent;
		}
    	
		@Override
		public void run() {
			final Bundle bundle = intent.getExtras();
			SeuLogUtil.debug("pushMsg", bundle.toString());
			User currentUser = SeuMobileUtil.getCurrentUser();
			// With no current user the message is dropped silently: nothing is recorded, notified
			// or broadcast.
			if(currentUser != null){
				Log.e(TAG, "alex :11");
			String msgText = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			String extraJson = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Message msg = new Message();
			msg.setContent(msgText);
            final String tempExtras;
			String linkUrls="";
			try {
				String extras = "";
				JSONObject jsonObject = new JSONObject(extraJson);
				// A missing or non-integer xmpptype throws here and the outer catch ends the run.
				// For type 0 the text itself is a JSON chat message, so the parsed Message
				// replaces the one built above with its plain content.
				if(jsonObject.getInt("xmpptype") == 0){
					msg = Message.fromJson(msgText);
				}
				Log.e(TAG, "alex xmmpType:"+extraJson);
				if(jsonObject.has("extras")){
					try {
						extras = jsonObject.getString("extras");
					} catch (Exception ee) {
						SeuLogUtil.error(ee);
						SeuLogUtil.error("linkUrls", "extra ee");
					}
					// The extras string is parsed again as an object; if it is not a JSON object,
					// the outer catch logs and returns, so no link or notification follows.
					JSONObject remote = new JSONObject(jsonObject.getString("extras"));
					if(remote.has("im_linkUrl")){
						linkUrls = remote.getString("im_linkUrl");
					}
				}
				Log.e(TAG, "alex :12");
				msg.setXmppType(jsonObject.getInt("xmpptype"));
                // Assigned only on the success path; the catch returns, so the value is always set
                // before the feedback runnable captures it.
                tempExtras = extras;
			} catch (Exception e) {
				SeuLogUtil.error(e);
				return;
			}
			
			//判断push消息id是否存在
			PushMessage pushMessage;
			try {
				// Deduplicates by message id: an id already in the push table ends the run,
				// otherwise the id is stored with the current time so a later copy is skipped. A
				// database error is only printed, and processing goes on without the record.
				pushMessage = DBHelper.getInstance(context).getPushDao().queryForId(msg.getId());
				if(pushMessage != null)
					return;
				else{
					pushMessage = new PushMessage();
					pushMessage.setId(msg.getId());
					pushMessage.setTimeStamp(System.currentTimeMillis());
					DBHelper.getInstance(context).getPushDao().createOrUpdate(pushMessage);
					Log.e(TAG, "alex :13");
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			msg.setPushed(true);
			if (msg.getXmppType() == 0) {
				Log.e(TAG, "alex :14");
				String title = "您有新消息";
				// Only content type 0 puts the message body in the title; other types keep the
				// generic text. Example: sender A with content hi gives the title A:hi.
				if (msg.getContentType() == 0) {
					title = msg.getContent();
				}
				title = MessageFormat.format("{0}:{1}", msg.getFromName(), title);
				if (SeuLogUtil.isLogDebug(context)) {
					title += "-来自push";
				}				
				boolean isSilent = false;
				try {					
					// A missing or unreadable attribute throws JSONException, which skips the rest
					// of this block but still lets the notification below be posted.
					if (msg.getAttributes().has("im_mute") && msg.getAttributes().getInt("im_mute") == 1)// 静音
						isSilent = true;
					
					Log.e(TAG, "alex badge:22");
					// Badges are set only when the app-wide AppBadge switch is 1 and a user is
					// still signed in at this point.
					if(Urls.AppBadge == 1 && SeuMobileUtil.getCurrentUser()!=null){
					if(msg.getAttributes().has("content")){
						String back_content = msg.getAttributes().getString("content");
						Log.e(TAG, "alex badge:"+back_content);
						if(back_content != null && back_content.length() > 0){
							try {
								JSONObject content = new JSONObject(back_content);
								if(content.has("badgeValue") && content.has("content")){
									// The badge count comes from a JSON string nested in the
									// "content" attribute. A non-numeric badgeValue sets no badge.
									int badgeValue = Integer.parseInt(content.getString("badgeValue"));
									SeuMobileUtil.setBadge(context, badgeValue, content.getString("content"));
								}
							} catch (JSONException | NumberFormatException e) {
								e.printStackTrace();
							}
						}
					}
					}
					Log.e(TAG, "alex badge:33");
				
					
				} catch (JSONException e) {								
					e.printStackTrace();
				}
				MNotification.getInstance().notice(context, title, "消息提醒", title, isSilent,linkUrls);				
				context.sendBroadcast(new Intent(RECEIVE_NEW_MSG));
				// pushFeedback gets the raw extras string and runs on the main thread, after the
				// notification and the RECEIVE_NEW_MSG broadcast.
				AsyncUtil.runOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						ChatOperationUtil.pushFeedback(tempExtras);
					}
				});
			} else {
				Log.e(TAG, "alex :15");
				// Non-chat types get no notification here; interpretation is left to
				// MessageExplainer.
				MessageExplainer.getInstance().explainMessage(msg, context);
			}
			
			// Shadows the intent field. This broadcast goes out for both branches once
			// deduplication has passed, with the message serialized by fastjson.
			Intent intent = new Intent(EventListenerCall.FLAG_RECEIVER_PUSH);
			intent.putExtra("data", JSON.toJSONString(msg));
			context.sendBroadcast(intent);
			
		}
	}
    }
}
