/*
 * Maps an address-book contact to table t_m_user. The logged-in user is described with the same
 * type. Each annotated field is a column keyed by the server-given id. The explicit no-argument
 * constructor lets ORMLite create an instance before filling its fields from a row.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 通讯录人员；登录用户也用它表示（由登录返回的JSON解析，不入库）。
 * sex "2"为女；orgId为所属（第一个）部门id。
 */
@DatabaseTable(tableName = "t_m_user")
public class User {

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String userName;
	@DatabaseField
	private String loginName;
	/**
	 * Stored as text like the other profile fields; nothing in this class checks it.
	 */
	@DatabaseField
	private String uxid;
	@DatabaseField
	private String iconUrl;
	@DatabaseField
	private boolean hasPhoto;
	/**
	 * The column keeps the name isActivated while the field is named activated, the same mapping
	 * Friend uses.
	 */
	@DatabaseField(columnName = "isActivated")
	private boolean activated;
	/**
	 * Text rather than a number, so the female code must be compared as the string "2".
	 */
	@DatabaseField
	private String sex;
	@DatabaseField
	private String mobilePhone;
	@DatabaseField
	private String telephone;
	@DatabaseField
	private String pinyin;
	/**
	 * Holds only one department id. A person in several departments has further rows in
	 * DepartmentUser.
	 */
	@DatabaseField
	private long orgId;
	@DatabaseField
	private String device;
	@DatabaseField
	private int identity;
	/**
	 * Free text. Nothing in this class splits or checks it.
	 */
	@DatabaseField
	private String groups;

	/**
	 * ORMLite needs a no-argument constructor to build objects when it reads rows, and this one
	 * sets nothing.
	 */
	public User() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getUxid() {
		return uxid;
	}

	public void setUxid(String uxid) {
		this.uxid = uxid;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public int getIdentity() {
		return identity;
	}

	public void setIdentity(int identity) {
		this.identity = identity;
	}

	public String getGroups() {
		return groups;
	}

	public void setGroups(String groups) {
		this.groups = groups;
	}
}
