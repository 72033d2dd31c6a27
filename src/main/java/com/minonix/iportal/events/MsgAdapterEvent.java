package com.minonix.iportal.events;

import com.minonix.iportal.db.msg.Chat;

/**
 * From the chat adapters to their host: either a chat to resend (with the file to upload, "" if
 * none), or the time stamp of the conversation's last chat after a local delete.
 */
public class MsgAdapterEvent {
	/**
	 * The constructor used decides the meaning. A null chat means a time-stamp event.
	 */
	public Chat chat;
	public String filePath;
	public long timeStamp;

	public MsgAdapterEvent(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * Pass "" rather than null when the resend has no file to upload.
	 */
	public MsgAdapterEvent(Chat chat, String filePath) {
		this.chat = chat;
		this.filePath = filePath;
	}

	public Chat getChat() {
		return chat;
	}

	public String getFilePath() {
		return filePath;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
}
