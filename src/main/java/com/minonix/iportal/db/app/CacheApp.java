/*
 * Defines the ORMLite entity for table t_m_cacheapp, adding a stored JSON string and an install
 * state to what IportalApp provides. The state holds one of the four INSTALL_STATE constants and
 * starts at waiting. Equality treats two cached apps with the same id as equal and otherwise
 * defers to the parent's equals.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_cacheapp")
public class CacheApp extends IportalApp implements Serializable {
	private static final long serialVersionUID = 1L;
	private String json;
	private int installState = INSTALL_STATE_WAITING;
	public static final int INSTALL_STATE_WAITING=0;
	public static final int INSTALL_STATE_INSTALLING=1;
	public static final int INSTALL_STATE_INSTALLED=2;
	public static final int INSTALL_STATE_Failed=3;
	public String getJson() {
		return json;
	}
	public void setJson(String json) {
		this.json = json;
	}
	public int getInstallState() {
		return installState;
	}
	public void setInstallState(int installState) {
		this.installState = installState;
	}
	@Override
	public boolean equals(Object obj) {
		if(obj==null)
			return false;
		if(obj instanceof CacheApp && ((CacheApp)obj).getId()==(this.getId()))
			return true;
		else 
			return super.equals(obj);
	}
}
