/*
 * A plain holder for the facts that choose a user's head picture: the id, whether the account is
 * activated, whether a photo exists, and the sex as a string. Until set, these are 0, false, false
 * and null.
 */
package com.minonix.iportal.util;

/**
 * The facts about a user that decide which head picture ShowHeadUtil shows.
 */
public class ShowHeadResult {
	private long userId;
	private boolean activated;
	private boolean hasPhoto;
	private String sex;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}
}
