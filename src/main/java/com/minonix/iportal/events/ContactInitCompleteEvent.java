package com.minonix.iportal.events;

/**
 * Posted when the contact download ends: msg "ok" or "error".
 */
public class ContactInitCompleteEvent {
	/**
	 * Compared as text. "ok" means the download succeeded.
	 */
	public String msg;

	public ContactInitCompleteEvent(String msg) {
		this.msg = msg;
	}
}
