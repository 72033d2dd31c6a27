/*
 * Ranked apps under a category in t_m_rankapp: the shared IportalApp columns, an isTop int flag
 * and the raw json text that implements getJson, with nothing beyond accessors.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 分类下的排行应用，isTop为1的置顶
 */
@DatabaseTable(tableName = "t_m_rankapp")
public class RankApp extends IportalApp {
	private static final long serialVersionUID = 1L;

	@DatabaseField
	private int isTop;
	@DatabaseField
	private String json;

	public int getIsTop() {
		return isTop;
	}

	public void setIsTop(int isTop) {
		this.isTop = isTop;
	}

	@Override
	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}
}
