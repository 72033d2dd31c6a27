/*
 * Maps the logged-in account to table t_m_currentuser, storing the user id as the key and the
 * login name beside it.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 已登录用户的记录，有记录即为已登录
 */
@DatabaseTable(tableName = "t_m_currentuser")
public class CurrentUser {

	/**
	 * A caller-given key, so there can be at most one row per user id.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String loginName;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
}
