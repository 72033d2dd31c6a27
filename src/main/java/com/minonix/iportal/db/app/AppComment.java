/*
 * ORMLite row in t_m_appcomment holding a comment's long id as key and the long id of its app; no
 * other column is mapped.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 应用评论，appId为所属应用id(orginAppId)
 */
@DatabaseTable(tableName = "t_m_appcomment")
public class AppComment {

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long appId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}
}
