/*
 * A message component row in t_m_msgcomponent holding only a caller-assigned id and the owning app
 * id, with plain accessors and no other logic.
 */
package com.minonix.iportal.db.index;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 应用在消息中使用的组件，卸载应用时按appId(orginAppId)删除
 */
@DatabaseTable(tableName = "t_m_msgcomponent")
public class MsgComponent {

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long appId;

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
}
