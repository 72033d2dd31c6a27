/*
 * Maps one person–department membership to table t_m_dept_user, so a person in several departments
 * has one row for each.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 人员与部门的关联（一人可在多个部门），sort为人员在部门内的顺序
 */
@DatabaseTable(tableName = "t_m_dept_user")
public class DepartmentUser {

	/**
	 * generatedId lets the database assign the key on insert, so nothing here stops the same dept
	 * and user pair from being stored twice.
	 */
	@DatabaseField(generatedId = true)
	private long id;
	/**
	 * Both deptId and userId are indexed so members can be looked up from either side.
	 */
	@DatabaseField(index = true)
	private long deptId;
	@DatabaseField(index = true)
	private long userId;
	@DatabaseField
	private int sort;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getDeptId() {
		return deptId;
	}

	public void setDeptId(long deptId) {
		this.deptId = deptId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
