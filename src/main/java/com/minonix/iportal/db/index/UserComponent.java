/*
 * Links the current user to a Component in t_m_user_component, starting from the component's
 * defaults; afterwards only sort, isIndex and fixed can change, since the key parts have no
 * setters.
 */
package com.minonix.iportal.db.index;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.util.SeuMobileUtil;

/**
 * 用户与组件的关联，id为"用户id_组件id"；isIndex表示显示在首页
 */
@DatabaseTable(tableName = "t_m_user_component")
public class UserComponent {

	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private long userId;
	@DatabaseField
	private long componentId;
	@DatabaseField
	private long appId;
	@DatabaseField
	private int sort;
	@DatabaseField
	private boolean isIndex;
	@DatabaseField
	private int fixed;

	/**
	 * Required by ORMLite to build instances from rows.
	 */
	public UserComponent() {
	}

	/**
	 * 为当前登录用户关联组件，排序、首页和固定标志取组件的默认值
	 */
	public UserComponent(Component com) {
		this.userId = SeuMobileUtil.getCurrentUserId();
		// A null com throws NullPointerException here, after the user id has already been read.
		this.componentId = com.getId();
		// Built only after both parts are set; user 12 and component 7 give "12_7".
		this.id = userId + "_" + componentId;
		this.appId = com.getAppId();
		// These are copied once, so later edits to the Component do not reach an existing link.
		this.sort = com.getSort();
		this.isIndex = com.isIndex();
		this.fixed = com.getFixed();
	}

	public String getId() {
		return id;
	}

	public long getUserId() {
		return userId;
	}

	public long getComponentId() {
		return componentId;
	}

	public long getAppId() {
		return appId;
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
