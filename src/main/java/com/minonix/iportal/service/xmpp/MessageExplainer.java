/*
 * Routes an incoming message by its XMPP type. Type 2 carries a JSON command, which is parsed and
 * run by its registered executor on the main thread. Every other type becomes a chat event that
 * MessageSaveUtil prepares before it is posted on the shared bus. The singleton keeps the last
 * context passed in.
 */
package com.minonix.iportal.service.xmpp;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.broadcast.CommandExecutor;
import com.minonix.iportal.broadcast.CommandFactory;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.MessageSaveUtil;

public class MessageExplainer {
	private static MessageExplainer instance = new MessageExplainer();
	public static MessageExplainer getInstance() {
		return instance;
	}
	private Context mContext;
	private NotificationManager nm;
	
	public void explainMessage(final Message message,Context context) {
		final int messageType = message.getXmppType();
		mContext = context;
		if (messageType == 2) {
			// Parsing and execution are deferred through AsyncUtil.runOnMainThread; message is
			// final so the Runnable can capture it.
			AsyncUtil.runOnMainThread(new Runnable() {
				
				@Override
				public void run() {
					Command cmd = MessageParser.getInstance().parseCommand(message.getContent());
					// Content that does not parse gives null and is dropped silently; a parsed
					// command with no executor is only logged.
					if (cmd != null) {
						CommandExecutor cmdExecutor = CommandFactory.getInstance().getCommandExecutor(cmd);
						if (cmdExecutor == null) {
							Log.i("MessageExplainer", "unknown command " + message.getContent());
						} else {
							cmdExecutor.execute(cmd);
						}
					}
				}
			});
		} else { 
			ReceiveChatMsgEvent event = new ReceiveChatMsgEvent(message);
			// prepareEvent runs before post, so subscribers get the prepared event.
			MessageSaveUtil.prepareEvent(event, context);
			BusProvider.getInstance().post(event);
		}
		
	}
}
