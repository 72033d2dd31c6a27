/*
 * A contact-directory department in t_m_department with a caller-assigned id, its parent's id, its
 * id path and a sort order; there is only accessor code, so nothing here checks that path ends
 * with this id or agrees with parentDeptId.
 */
package com.minonix.iportal.db.app.conncat;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 通讯录部门，path为从根到本部门的id路径，如"/1/12/30/"
 */
@DatabaseTable(tableName = "t_m_department")
public class Department {

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private long parentDeptId;
	@DatabaseField
	private String path;
	@DatabaseField
	private int sort;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getParentDeptId() {
		return parentDeptId;
	}

	public void setParentDeptId(long parentDeptId) {
		this.parentDeptId = parentDeptId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
