/*
 * Pending update rows in t_m_updateapp: the inherited id holds the newer version id, oldAppId the
 * installed one it would replace, and json backs getJson.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 可更新的应用版本，oldAppId为本地已安装的旧版本id
 */
@DatabaseTable(tableName = "t_m_updateapp")
public class UpdateApp extends IportalApp {
	private static final long serialVersionUID = 1L;

	@DatabaseField
	private long oldAppId;
	@DatabaseField
	private String json;

	public long getOldAppId() {
		return oldAppId;
	}

	public void setOldAppId(long oldAppId) {
		this.oldAppId = oldAppId;
	}

	@Override
	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}
}
