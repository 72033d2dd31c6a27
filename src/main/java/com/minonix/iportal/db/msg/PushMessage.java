/*
 * ORMLite table of message ids already handled, one row per id because the id is the primary key,
 * each with a stored long time.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 已处理的推送消息id，防止同一消息经不同推送通道重复处理
 */
@DatabaseTable(tableName = "t_m_pushmessage")
public class PushMessage {

	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private long timeStamp;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
