package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 会话列表中的一项。userId为本人地址("u:id")，targetId为对方地址("u:id"或"b:boxId")；
 * msgContent、msgTimeStamp为最后一条消息；isGroupBox为1表示群组；isTroubleFree为1表示免打扰；
 * atMessageId非空表示有人@我。字符串属性未设置时返回""。
 */
@DatabaseTable(tableName = "t_m_conversation")
public class Conversation implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * ORMLite assigns the id on insert; allowGeneratedIdInsert lets a row be inserted with an id
	 * already set, and that value is kept.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	private long id;
	@DatabaseField(index = true)
	private String userId;
	@DatabaseField(index = true)
	private String targetId;
	@DatabaseField
	private String targetName;
	@DatabaseField
	private String msgContent;
	@DatabaseField
	private long msgTimeStamp;
	@DatabaseField
	private long timeStamp;
	@DatabaseField
	private int unReadCount;
	/**
	 * Flags are stored as ints, not booleans; the class comment gives 1 as the set value.
	 */
	@DatabaseField
	private int isGroupBox;
	@DatabaseField
	private int isTroubleFree;
	@DatabaseField
	private String atMessageId;

	public Conversation() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserId() {
		// Returns "" instead of null, as every String getter here does, so an empty result cannot
		// tell an unset field from an empty one.
		return userId == null ? "" : userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTargetId() {
		return targetId == null ? "" : targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTargetName() {
		return targetName == null ? "" : targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getMsgContent() {
		return msgContent == null ? "" : msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public long getMsgTimeStamp() {
		return msgTimeStamp;
	}

	public void setMsgTimeStamp(long msgTimeStamp) {
		this.msgTimeStamp = msgTimeStamp;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getUnReadCount() {
		return unReadCount;
	}

	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}

	public int getIsGroupBox() {
		return isGroupBox;
	}

	public void setIsGroupBox(int isGroupBox) {
		this.isGroupBox = isGroupBox;
	}

	public int getIsTroubleFree() {
		return isTroubleFree;
	}

	public void setIsTroubleFree(int isTroubleFree) {
		this.isTroubleFree = isTroubleFree;
	}

	public String getAtMessageId() {
		return atMessageId == null ? "" : atMessageId;
	}

	public void setAtMessageId(String atMessageId) {
		this.atMessageId = atMessageId;
	}
}
