/*
 * Maps a friend group to table t_m_group, with a caller-given id, a display name and the id of the
 * user who owns it.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 好友分组，Friend.groupId指向它
 */
@DatabaseTable(tableName = "t_m_group")
public class Group {

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	/**
	 * Every user's groups share one table, so this column keeps each owner's groups apart.
	 */
	@DatabaseField
	private long ownerId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}
}
