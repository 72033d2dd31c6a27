package com.minonix.iportal.events;

/**
 * Files were deleted in the file manager.
 */
public class MsgFilesDeleteEvent {
	/**
	 * Delivered on the main thread through BusProvider, so receivers may refresh their lists
	 * directly.
	 */
	public String msg;

	public MsgFilesDeleteEvent(String msg) {
		this.msg = msg;
	}
}
