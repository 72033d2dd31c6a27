// Stands in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushMessage: a push message as
// PushMessageReceiver hands it over.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String content;
	// True for a message shown as a notification, false for a pass-through message.
	private boolean notified;
	private HashMap<String, String> extra = new HashMap<String, String>();

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isNotified() {
		return notified;
	}

	public void setNotified(boolean notified) {
		this.notified = notified;
	}

	public Map<String, String> getExtra() {
		return extra;
	}

	public void setExtra(Map<String, String> extra) {
		this.extra = extra == null ? new HashMap<String, String>() : new HashMap<String, String>(extra);
	}

	@Override
	public String toString() {
		return "MiPushMessage{content=" + content + ", notified=" + notified + ", extra=" + extra + "}";
	}
}
