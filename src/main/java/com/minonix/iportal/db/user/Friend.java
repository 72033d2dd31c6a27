/*
 * Maps one entry of a user's friend list to table t_m_friend. Each row copies the friend's profile
 * fields next to ownerId and groupId, so the same person appears once in each owner's list and can
 * be shown without reading another table. groupId links the row to a Group, and one reserved value
 * puts the friend on the blacklist instead.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 好友，ownerId为好友列表的所有者，userId为好友本人；groupId为-10表示在黑名单中
 */
@DatabaseTable(tableName = "t_m_friend")
public class Friend {

	/**
	 * A caller-supplied primary key, not a generated one, so each friend row must arrive with its
	 * id already set.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long userId;
	@DatabaseField
	private long ownerId;
	/**
	 * -10 is reserved for the blacklist, so no real Group that friends are filed under may use
	 * that id.
	 */
	@DatabaseField
	private long groupId;
	@DatabaseField
	private String userName;
	@DatabaseField
	private String loginName;
	@DatabaseField
	private String iconUrl;
	@DatabaseField
	private boolean hasPhoto;
	/**
	 * The field and getter use the name activated, while the table column keeps the name
	 * isActivated.
	 */
	@DatabaseField(columnName = "isActivated")
	private boolean activated;
	@DatabaseField
	private String sex;
	@DatabaseField
	private String mobilePhone;
	@DatabaseField
	private String telephone;
	@DatabaseField
	private String email;
	/**
	 * Stored as plain text. Nothing here derives it from userName, so both must be updated
	 * together to stay consistent.
	 */
	@DatabaseField
	private String pinyin;
	@DatabaseField
	private String remark;
	@DatabaseField
	private String field4;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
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

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * Follows the is-prefix getter naming for the boolean hasPhoto, which gives the doubled name.
	 */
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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getField4() {
		return field4;
	}

	public void setField4(String field4) {
		this.field4 = field4;
	}
}
