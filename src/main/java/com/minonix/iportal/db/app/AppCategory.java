/*
 * ORMLite row for t_m_appcategory, with a server-given id as primary key and name, icon URL and
 * type as columns. childrenApps has no DatabaseField, so it lives only in memory and is null on a
 * row read back.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * 应用分类，type为服务端给出的分类类别
 */
@DatabaseTable(tableName = "t_m_appcategory")
public class AppCategory {

	/**
	 * id = true makes this the primary key, set by code rather than generated.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String iconUrl;
	@DatabaseField
	private int type;

	/** 分类下的应用，不入库 */
	private List<CacheApp> childrenApps;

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

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<CacheApp> getChildrenApps() {
		return childrenApps;
	}

	public void setChildrenApps(List<CacheApp> childrenApps) {
		this.childrenApps = childrenApps;
	}
}
