package com.minonix.iportal.events;

/**
 * The file selection changed; totals are in FileUtil.
 */
public class MsgFilesSelectEvent {
	/**
	 * The totals are read from FileUtil on delivery, not carried here.
	 */
	public String msg;

	public MsgFilesSelectEvent(String msg) {
		this.msg = msg;
	}
}
