/*
 * A home-page component row in t_m_component with a caller-assigned id, its owning app, a URL, a
 * display height and default sort, isIndex and fixed values. UserComponent copies those three
 * defaults when it links a component to the current user, and it builds its own key from this id.
 * Changing the id therefore changes that key.
 */
package com.minonix.iportal.db.index;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 应用提供的首页组件（卡片），appId为所属应用id(orginAppId)，height为显示高度(dp)
 */
@DatabaseTable(tableName = "t_m_component")
public class Component {

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long appId;
	@DatabaseField
	private String name;
	@DatabaseField
	private String url;
	@DatabaseField
	private int height;
	@DatabaseField
	private int sort;
	@DatabaseField
	private boolean isIndex;
	@DatabaseField
	private int fixed;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public boolean isIndex() {
		return isIndex;
	}

	public void setIndex(boolean isIndex) {
		this.isIndex = isIndex;
	}

	public int getFixed() {
		return fixed;
	}

	public void setFixed(int fixed) {
		this.fixed = fixed;
	}
}
