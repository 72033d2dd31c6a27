/*
 * ORMLite row for one member of one group, with a string key built from group and user so the same
 * user can appear in many groups.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 群组成员，id为"boxId_userId"；userLevel 1为管理员，2为群主
 */
@DatabaseTable(tableName = "t_m_cluster_member")
public class ClusterMember {

	/**
	 * Set only by the two-argument constructor, e.g. boxId "b1" and userId "u2" give "b1_u2";
	 * there are no setters for id, boxId or userId, so the three stay in step.
	 */
	@DatabaseField(id = true, columnName = "boxId_userId")
	private String id;
	/**
	 * Indexed for lookups by group, as userId below is for lookups by user.
	 */
	@DatabaseField(index = true)
	private String boxId;
	@DatabaseField(index = true)
	private String userId;
	@DatabaseField
	private String userName;
	@DatabaseField
	private int userLevel;

	public ClusterMember() {
	}

	public ClusterMember(String boxId, String userId) {
		this.boxId = boxId;
		this.userId = userId;
		this.id = boxId + "_" + userId;
	}

	public String getId() {
		return id;
	}

	public String getBoxId() {
		return boxId;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getUserLevel() {
		return userLevel;
	}

	public void setUserLevel(int userLevel) {
		this.userLevel = userLevel;
	}
}
