package com.minonix.iportal.events;

/**
 * Posted when the app-update check may have new results; MainActivity re-queries on "ok".
 */
public class AppUpdateEvent {
	/**
	 * Compared as text. Only "ok" makes MainActivity query again.
	 */
	public String msg;

	public AppUpdateEvent(String msg) {
		this.msg = msg;
	}
}
