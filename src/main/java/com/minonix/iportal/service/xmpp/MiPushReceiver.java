/*
 * Receives Xiaomi push callbacks. A click on a notification opens either the link page named in
 * its extras or the main screen. An arrived notification is parsed into a Message, may set the app
 * badge, is recorded in the push table and is rebroadcast as JSON under FLAG_RECEIVER_PUSH.
 * Pass-through, command and registration callbacks are only logged.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.msg.PushMessage;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.msg.dialog.MsgLinkUrlsActivity;
import com.minonix.iportal.service.js.EventListenerCall;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.sql.SQLException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MiPushReceiver extends PushMessageReceiver {
	private String TAG = "MiPushReceiver";

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Log.e(TAG, "onReceivePassThroughMessage is called. " + message.toString());
        
    }
    
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.e(TAG, "onNotificationMessageClicked is called. " + message.toString());
        SeuLogUtil.error("test", "mipush.click.messafe:" + message.toString());
        Map<String, String> extra = message.getExtra();
        String linkUrls = "";
        // An absent or empty im_linkUrl falls back to the main screen with showType 1.
        if(extra.containsKey("im_linkUrl")){
        	linkUrls = extra.get("im_linkUrl");
        }
        Intent mI = null;
        if(linkUrls != null && linkUrls.length() > 0){
        	 mI = new Intent(context, MsgLinkUrlsActivity.class);
        	 mI.putExtra("linkUrls", linkUrls);
        }else{
        	mI = new Intent(context, MainActivity.class);
        	mI.putExtra("showType", "1");
        }
        // The activity is started from a receiver context, not from an activity, so a new task is
        // required.
        mI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mI);
    }
    
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miMessage) {
        Log.e(TAG, "onNotificationMessageArrived is called. " + miMessage.toString());
        SeuLogUtil.error("test", "mipush.messafe:" + miMessage.toString());
        User currentUser = SeuMobileUtil.getCurrentUser();
        // Without a signed-in user nothing is parsed, recorded or broadcast.
        if(currentUser!=null){

        		Map<String, String> extra = miMessage.getExtra();
        		Message message = new Message();
            try {
           	 // A missing or non-numeric xmpptype makes parseInt throw, and the outer catch logs
           	 // before returning. For type 0 the content extra is a JSON chat message that replaces
           	 // the Message built above.
           	 int xmppType = Integer.parseInt(extra.get("xmpptype"));
            	String msgContent = extra.get("content");
	       			message.setXmppType(xmppType);
	       			if(xmppType == 0){
	       				message = Message.fromJson(msgContent);
	       			}
	       		
				if(Urls.AppBadge == 1 && SeuMobileUtil.getCurrentUser()!=null){
				if(message.getAttributes().has("content")){
					String back_content = message.getAttributes().getString("content");
					Log.e(TAG, "alex badge:"+back_content);
					if(back_content != null && back_content.length() > 0){
						try {
							JSONObject content = new JSONObject(back_content);
							if(content.has("badgeValue") && content.has("content")){
								// Only JSONException is caught at this level, so a non-numeric
								// badgeValue reaches the outer catch and ends the callback before
								// the id is recorded.
								int badgeValue = Integer.parseInt(content.getString("badgeValue"));
								SeuMobileUtil.setBadge(context, badgeValue, content.getString("content"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				}
	       		} catch (Exception e) {
					SeuLogUtil.error(e);
					return;
				}
	       			
	       			String id = message.getId();
	       			final PushMessage pushMessage;
       			// No lookup is made first; createOrUpdate writes the id with a fresh timestamp
       			// either way. Because MessageReceiver skips ids already in this table, a JPush
       			// copy of the same message that arrives later is dropped.
       			pushMessage = new PushMessage();
       			pushMessage.setId(id);
				pushMessage.setTimeStamp(System.currentTimeMillis());
				try {
					DBHelper.getInstance(context).getPushDao().createOrUpdate(pushMessage);
				} catch (SQLException e) {
					e.printStackTrace();
				}
	       			
	       			
	      		 // No local notification is posted here; listeners for FLAG_RECEIVER_PUSH get the
	      		 // message serialized by fastjson.
	      		 Intent intent = new Intent(EventListenerCall.FLAG_RECEIVER_PUSH);
	  			   		intent.putExtra("data", JSON.toJSONString(message));
				 context.sendBroadcast(intent); 
		}
    }


    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.e(TAG, "onCommandResult is called. " + message.toString());
       
    }
    
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Log.e(TAG, "onReceiveRegisterResult is called. " + message.toString());
        

    }



}
