package com.minonix.iportal.events;

/**
 * The file manager's edit mode was toggled.
 */
public class MsgFilesEditEvent {
	/**
	 * Delivered on the main thread through BusProvider, so receivers may switch their views
	 * directly.
	 */
	public String msg;

	public MsgFilesEditEvent(String msg) {
		this.msg = msg;
	}
}
