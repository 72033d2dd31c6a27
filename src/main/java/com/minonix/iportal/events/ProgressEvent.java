package com.minonix.iportal.events;

/**
 * An upload's progress changed; the percentage is in SettingManager.FILE_PROCESS under id.
 */
public class ProgressEvent {
	/**
	 * The percentage is read on delivery, so it may be newer than the value at the moment of
	 * posting.
	 */
	public String id;
	public int type;

	public ProgressEvent(String id, int type) {
		this.id = id;
		this.type = type;
	}
}
