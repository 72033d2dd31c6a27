/*
 * Carries one incoming message in memory, built either field by field or from message JSON by
 * fromJson, which uses org.json's lenient opt lookups. Attributes are kept as a raw JSON string
 * and parsed again on each getAttributes call.
 */
package com.minonix.iportal.db.msg;

import com.alibaba.fastjson.annotation.JSONField;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.UUID;

/**
 * 收到的一条XMPP或推送消息。xmppType 0为聊天消息，2为命令（content为命令JSON）；
 * from/to为地址("u:id"或"b:boxId")，messageType、contentType同Chat；attributes为附带属性的JSON。
 */
public class Message implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String from;
	private String fromName;
	private String to;
	private String content;
	private int contentType;
	private int messageType;
	private long timeStamp;
	private int xmppType;
	private boolean pushed;
	private String attributes;

	/** A message built here (a push that carries no message JSON) gets its own id, for the push table. */
	public Message() {
		id = UUID.randomUUID().toString();
	}

	/**
	 * 由消息JSON构造：{"id","from","fromName","to","content","contentType","messageType",
	 * "timeStamp","attributes":{...}}
	 */
	public static Message fromJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		Message msg = new Message();
		// This overwrites the UUID from the constructor, so a JSON without "id" leaves id null.
		msg.id = obj.optString("id", null);
		msg.from = obj.optString("from", null);
		// A missing fromName or content becomes "" and missing numbers, xmppType included, become
		// 0, while a missing from or to stays null.
		msg.fromName = obj.optString("fromName", "");
		msg.to = obj.optString("to", null);
		msg.content = obj.optString("content", "");
		msg.contentType = obj.optInt("contentType", 0);
		msg.messageType = obj.optInt("messageType", 0);
		msg.timeStamp = obj.optLong("timeStamp", 0);
		msg.xmppType = obj.optInt("xmppType", 0);
		// attributes may arrive as a nested object, which is turned back into text, or as a string
		// holding JSON; any other value or a missing key leaves attributes null.
		Object attrs = obj.opt("attributes");
		if (attrs instanceof JSONObject) {
			msg.attributes = attrs.toString();
		} else if (attrs instanceof String) {
			msg.attributes = (String) attrs;
		}
		return msg;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getXmppType() {
		return xmppType;
	}

	public void setXmppType(int xmppType) {
		this.xmppType = xmppType;
	}

	public boolean isPushed() {
		return pushed;
	}

	public void setPushed(boolean pushed) {
		this.pushed = pushed;
	}

	/**
	 * 附带属性，没有时为空对象
	 */
	@JSONField(serialize = false)
	public JSONObject getAttributes() {
		// A new JSONObject is built on every call, so changes made to the result are not stored
		// back; null, empty or unparsable text all yield an empty object.
		if (attributes != null && attributes.length() > 0) {
			try {
				return new JSONObject(attributes);
			} catch (JSONException e) {
				return new JSONObject();
			}
		}
		return new JSONObject();
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}
}
