/*
 * One address-book row wrapping either a Department or a User; id and name are copied from it at
 * construction, and isDept tells the two kinds apart by whether a department was given.
 */
package com.minonix.iportal.app.contact;

import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.User;

/**
 * 通讯录列表中的一行：部门或人员
 */
public class ContactItem {

	private long id;
	private String name;
	private Department department;
	private User user;

	/**
	 * Leaves both wrapped objects null, so such a row counts as a person and convert2User returns
	 * null; the setters change only the copied id and name, never a wrapped object.
	 */
	public ContactItem() {
	}

	public ContactItem(Department department) {
		this.department = department;
		this.id = department.getId();
		this.name = department.getName();
	}

	public ContactItem(User user) {
		this.user = user;
		this.id = user.getId();
		this.name = user.getUserName();
	}

	public boolean isDept() {
		return department != null;
	}

	public Department convert2Department() {
		return department;
	}

	/** The person of this row (id, name, sex, hasPhoto, isActivated as the address book holds them), or null. */
	public User convert2User() {
		return user;
	}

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
}
