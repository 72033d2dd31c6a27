// Stands in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.PushMessageReceiver: the receiver base
// that turns the push service's broadcasts into callbacks. Nothing here sends those broadcasts;
// whoever simulates a push sends one of the actions below with the message as a Serializable extra.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	/** Extra KEY_MESSAGE: a notification shown (MiPushMessage). */
	public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
	/**
	 * Extra KEY_MESSAGE: a notification clicked (notified) or a pass-through message; or extra
	 * KEY_COMMAND: a command result (MiPushCommandMessage).
	 */
	public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	public static final String KEY_MESSAGE = "key_message";
	public static final String KEY_COMMAND = "key_command";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Object message = intent.getSerializableExtra(KEY_MESSAGE);
		Object command = intent.getSerializableExtra(KEY_COMMAND);
		if (ACTION_MESSAGE_ARRIVED.equals(action) && message instanceof MiPushMessage) {
			onNotificationMessageArrived(context, (MiPushMessage) message);
		} else if (ACTION_RECEIVE_MESSAGE.equals(action)) {
			if (message instanceof MiPushMessage) {
				MiPushMessage m = (MiPushMessage) message;
				if (m.isNotified()) {
					onNotificationMessageClicked(context, m);
				} else {
					onReceivePassThroughMessage(context, m);
				}
			} else if (command instanceof MiPushCommandMessage) {
				MiPushCommandMessage c = (MiPushCommandMessage) command;
				if (MiPushCommandMessage.COMMAND_REGISTER.equals(c.getCommand())) {
					onReceiveRegisterResult(context, c);
				}
				onCommandResult(context, c);
			}
		}
	}

	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
	}

	public void onCommandResult(Context context, MiPushCommandMessage message) {
	}

	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
	}
}
