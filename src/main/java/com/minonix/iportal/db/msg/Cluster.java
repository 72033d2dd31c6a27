/*
 * Maps each group to one row of the ORMLite table t_m_cluster, holding the current user's
 * notification switch for that group.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 群组的本人设置，msgToggle为1表示接收群通知
 */
@DatabaseTable(tableName = "t_m_cluster")
public class Cluster {

	/**
	 * boxId is the primary key, so each group has at most one settings row.
	 */
	@DatabaseField(id = true)
	private String boxId;
	@DatabaseField
	private int msgToggle;

	public Cluster() {
	}

	public String getBoxId() {
		return boxId;
	}

	public void setBoxId(String boxId) {
		this.boxId = boxId;
	}

	public int getMsgToggle() {
		return msgToggle;
	}

	public void setMsgToggle(int msgToggle) {
		this.msgToggle = msgToggle;
	}
}
