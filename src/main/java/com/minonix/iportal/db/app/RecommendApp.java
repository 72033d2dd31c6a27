/*
 * Featured recommended apps kept in t_m_recommendapp: the shared IportalApp columns plus only a
 * json column that implements getJson.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 分类下的精品推荐应用，通过AppCategoryApp(type 2)关联
 */
@DatabaseTable(tableName = "t_m_recommendapp")
public class RecommendApp extends IportalApp {
	private static final long serialVersionUID = 1L;

	@DatabaseField
	private String json;

	@Override
	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}
}
