/*
 * An ORMLite row in t_m_collectapp linking a user to a collected app and the version it had when
 * collected, with a fixed flag and a sort position; it holds no logic beyond accessors.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户收藏的应用，appId为应用id(orginAppId)，appVersionId为收藏时的版本id
 */
@DatabaseTable(tableName = "t_m_collectapp")
public class CollectApp {

	/**
	 * Marked generatedId, so ORMLite fills this key when the row is created and new instances can
	 * leave it at 0.
	 */
	@DatabaseField(generatedId = true)
	private long id;
	@DatabaseField
	private long appId;
	@DatabaseField
	private long appVersionId;
	@DatabaseField
	private long userId;
	@DatabaseField
	private int fixed;
	@DatabaseField
	private int sort;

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

	public long getAppVersionId() {
		return appVersionId;
	}

	public void setAppVersionId(long appVersionId) {
		this.appVersionId = appVersionId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public int getFixed() {
		return fixed;
	}

	public void setFixed(int fixed) {
		this.fixed = fixed;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
