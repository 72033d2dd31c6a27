/*
 * Maps a column that can be subscribed to onto table t_m_rssoption. Its primary key is a text id
 * that joins the subscription id and the type, while the type, column, site and name are also
 * stored as separate columns.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 可订阅的栏目，id为"栏目订阅id,类型"
 */
@DatabaseTable(tableName = "t_m_rssoption")
public class RssOption {

	/**
	 * A String key because it joins two values with a comma; subscription id 12 with type 1 gives
	 * "12,1".
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private String columnName;
	/**
	 * The type is also kept in its own int column, so reading it does not require splitting id.
	 */
	@DatabaseField
	private int columnType;
	@DatabaseField
	private long columnId;
	@DatabaseField
	private long siteId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public int getColumnType() {
		return columnType;
	}

	public void setColumnType(int columnType) {
		this.columnType = columnType;
	}

	public long getColumnId() {
		return columnId;
	}

	public void setColumnId(long columnId) {
		this.columnId = columnId;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}
}
