package com.minonix.iportal.my;

import java.io.Serializable;

/**
 * One visibility scope of a profile attribute: id "a" (everyone), "p" (nobody) or a group.
 */
public class AttributesItem implements Serializable {
	/**
	 * Kept fixed so serialized items stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
