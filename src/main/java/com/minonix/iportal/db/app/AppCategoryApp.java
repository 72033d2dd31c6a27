/*
 * ORMLite link row in t_m_appcategory_app tying a category id to an app id, with a type and a sort
 * value; the key is a String id set by code, not generated.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 分类与应用的关联，type：0 推荐(RecoApp)，1 排行(RankApp)，2 精品推荐(RecommendApp)
 */
@DatabaseTable(tableName = "t_m_appcategory_app")
public class AppCategoryApp {

	@DatabaseField(id = true)
	private String id;
	/**
	 * Category and app are plain long ids, not foreign objects, so nothing is loaded from or
	 * checked against the other tables.
	 */
	@DatabaseField
	private long appCategoryId;
	@DatabaseField
	private long appId;
	@DatabaseField
	private int type;
	@DatabaseField
	private int sort;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getAppCategoryId() {
		return appCategoryId;
	}

	public void setAppCategoryId(long appCategoryId) {
		this.appCategoryId = appCategoryId;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
