/*
 * Stores one chat message in t_m_chat; every String getter turns null into "", and the content
 * text is parsed on demand into a typed object. The getChat* methods share a one-slot cache held
 * in two transient fields. parsed() returns the cached object only when it has the requested class
 * and was built from the current content, and keep() stores a new result together with the content
 * it came from. setContent clears the slot, and asking for a different type replaces it.
 * getImAttrbutes, by contrast, re-parses the attributes JSON on every call.
 */
package com.minonix.iportal.db.msg;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.ChatLink;
import com.minonix.iportal.db.msg.content.ChatMix;
import com.minonix.iportal.db.msg.content.ChatNews;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.xml.Dom;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 一条聊天消息。myId为本人地址("u:id")，chatterId为对方地址("u:id"或"b:boxId")；
 * inOut 1为发出、0为收到；deliverStatus 1发送中、2已送达、3失败、6/7对方拒收；
 * contentType 0文字、1/10图片、4/11语音、12文件、13位置、14链接、15视频、16新闻、20图文混排；
 * messageType 0系统消息、3应用消息。content为文字、JSON（图片、语音、文件、链接、新闻）或XML（图文混排）；
 * attributes为消息附带属性的JSON，im开头的字段是从中取出的常用属性。字符串属性未设置时返回""。
 */
@DatabaseTable(tableName = "t_m_chat")
public class Chat implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private String id;
	/**
	 * index = true makes ORMLite create a database index on this column when it creates the table,
	 * as for chatterId below.
	 */
	@DatabaseField(index = true)
	private String myId;
	@DatabaseField(index = true)
	private String chatterId;
	@DatabaseField
	private String chatterName;
	@DatabaseField
	private int inOut;
	@DatabaseField
	private int messageType;
	@DatabaseField
	private int contentType;
	@DatabaseField
	private int businessType;
	@DatabaseField
	private long timeStamp;
	@DatabaseField
	private int deliverStatus;
	@DatabaseField
	private boolean deal;
	@DatabaseField
	private int uploadState;
	@DatabaseField
	private String content;
	@DatabaseField
	private String summary;
	@DatabaseField
	private String imReadtype;
	@DatabaseField
	private String imUnReadStyle;
	@DatabaseField
	private String imSysSubtype;
	@DatabaseField
	private String imFriendVerifyCommand;
	@DatabaseField
	private String imSpeakerId;
	@DatabaseField
	private String imSpeakerName;
	@DatabaseField
	private String imLinkUrl;
	@DatabaseField
	private String imFileId;
	@DatabaseField
	private String imFileResId;
	/**
	 * The im* columns are stored separately; getImAttrbutes reads this JSON text, not those
	 * columns, so the two can disagree if only one is updated.
	 */
	@DatabaseField
	private String attributes;

	/** 按content解析出的内容对象，content改变后重新解析 */
	private transient String parsedContent;
	/**
	 * Transient and not a database field, so it is dropped by Java serialization and by loading
	 * from the database, and the next getter simply parses again.
	 */
	private transient Object parsed;

	public Chat() {
	}

	/**
	 * Like the other String getters here, maps null to "", so callers cannot tell an unset value
	 * from an empty one.
	 */
	public String getId() {
		return id == null ? "" : id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMyId() {
		return myId == null ? "" : myId;
	}

	public void setMyId(String myId) {
		this.myId = myId;
	}

	public String getChatterId() {
		return chatterId == null ? "" : chatterId;
	}

	public void setChatterId(String chatterId) {
		this.chatterId = chatterId;
	}

	public String getChatterName() {
		return chatterName == null ? "" : chatterName;
	}

	public void setChatterName(String chatterName) {
		this.chatterName = chatterName;
	}

	public int getInOut() {
		return inOut;
	}

	public void setInOut(int inOut) {
		this.inOut = inOut;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public int getBusinessType() {
		return businessType;
	}

	public void setBusinessType(int businessType) {
		this.businessType = businessType;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getDeliverStatus() {
		return deliverStatus;
	}

	public void setDeliverStatus(int deliverStatus) {
		this.deliverStatus = deliverStatus;
	}

	public boolean isDeal() {
		return deal;
	}

	public void setDeal(boolean deal) {
		this.deal = deal;
	}

	public int getUploadState() {
		return uploadState;
	}

	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}

	public String getSummary() {
		return summary == null ? "" : summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getImReadtype() {
		return imReadtype == null ? "" : imReadtype;
	}

	public void setImReadtype(String imReadtype) {
		this.imReadtype = imReadtype;
	}

	public String getImUnReadStyle() {
		return imUnReadStyle == null ? "" : imUnReadStyle;
	}

	public void setImUnReadStyle(String imUnReadStyle) {
		this.imUnReadStyle = imUnReadStyle;
	}

	public String getImSysSubtype() {
		return imSysSubtype == null ? "" : imSysSubtype;
	}

	public void setImSysSubtype(String imSysSubtype) {
		this.imSysSubtype = imSysSubtype;
	}

	public String getImFriendVerifyCommand() {
		return imFriendVerifyCommand == null ? "" : imFriendVerifyCommand;
	}

	public void setImFriendVerifyCommand(String imFriendVerifyCommand) {
		this.imFriendVerifyCommand = imFriendVerifyCommand;
	}

	public String getImSpeakerId() {
		return imSpeakerId == null ? "" : imSpeakerId;
	}

	public void setImSpeakerId(String imSpeakerId) {
		this.imSpeakerId = imSpeakerId;
	}

	public String getImSpeakerName() {
		return imSpeakerName == null ? "" : imSpeakerName;
	}

	public void setImSpeakerName(String imSpeakerName) {
		this.imSpeakerName = imSpeakerName;
	}

	public String getImLinkUrl() {
		return imLinkUrl == null ? "" : imLinkUrl;
	}

	public void setImLinkUrl(String imLinkUrl) {
		this.imLinkUrl = imLinkUrl;
	}

	public String getImFileId() {
		return imFileId == null ? "" : imFileId;
	}

	public void setImFileId(String imFileId) {
		this.imFileId = imFileId;
	}

	public String getImFileResId() {
		return imFileResId == null ? "" : imFileResId;
	}

	public void setImFileResId(String imFileResId) {
		this.imFileResId = imFileResId;
	}

	public String getAttributes() {
		return attributes == null ? "" : attributes;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	public String getContent() {
		return content == null ? "" : content;
	}

	public void setContent(String content) {
		this.content = content;
		// parsed() would already reject the old object by comparing parsedContent, but clearing
		// drops the reference at once; that comparison is what still protects instances whose
		// content field is written directly, without this setter.
		this.parsed = null;
		this.parsedContent = null;
	}

	/**
	 * attributes中的某个属性，没有时返回""
	 */
	public String getImAttrbutes(String key) {
		if (attributes == null || attributes.length() == 0) {
			return "";
		}
		try {
			// optString with a default returns "" for a missing key and the text form of
			// non-string values, so a numeric attribute 5 comes back as "5".
			return new JSONObject(attributes).optString(key, "");
		} catch (JSONException e) {
			// Malformed attributes are logged and reported as "", the same as a missing key, so
			// callers cannot tell the two apart.
			SeuLogUtil.error(e);
			return "";
		}
	}

	public ChatMix getChatMix() {
		ChatMix mix = parsed(ChatMix.class);
		if (mix == null) {
			mix = new Dom().domParser(getContent());
			// If domParser returns null, keep stores null, so parsed() finds nothing and every
			// call parses again and returns null; unlike parseJson there is no empty fallback.
			keep(mix);
		}
		return mix;
	}

	public ChatPhoto getChatPhoto() {
		return parseJson(ChatPhoto.class);
	}

	public ChatSound getChatSound() {
		return parseJson(ChatSound.class);
	}

	public ChatDocument getChatDocument() {
		return parseJson(ChatDocument.class);
	}

	public ChatLink getChatLink() {
		return parseJson(ChatLink.class);
	}

	public ChatNews getChatNews() {
		return parseJson(ChatNews.class);
	}

	/**
	 * content不是该类型的JSON时返回空对象
	 */
	private <T> T parseJson(Class<T> clazz) {
		T obj = parsed(clazz);
		if (obj == null) {
			try {
				// fastjson throws on text that is not JSON, such as a plain text message; the
				// exception is logged and control falls to the empty instance below.
				obj = JSON.parseObject(getContent(), clazz);
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			if (obj == null) {
				try {
					// Requires a public no-argument constructor; if that fails the method throws,
					// so it never returns null.
					obj = clazz.newInstance();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			// The empty fallback is cached too, so the same bad content is logged once rather than
			// on every call for the same type.
			keep(obj);
		}
		return obj;
	}

	private <T> T parsed(Class<T> clazz) {
		// All three checks must pass. Example: after getChatPhoto, a getChatSound call on the same
		// content fails isInstance, parses again and replaces the slot, so alternating two types
		// re-parses each time.
		if (parsed != null && clazz.isInstance(parsed) && getContent().equals(parsedContent)) {
			return clazz.cast(parsed);
		}
		return null;
	}

	private void keep(Object obj) {
		parsed = obj;
		// Recorded through getContent so a null content is stored as "", matching the value
		// parsed() compares against.
		parsedContent = getContent();
	}
}
