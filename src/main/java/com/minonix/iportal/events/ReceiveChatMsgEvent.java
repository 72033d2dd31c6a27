package com.minonix.iportal.events;

import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Message;

/**
 * An incoming chat message; MessageSaveUtil.prepareEvent stores it and sets the saved chat.
 */
public class ReceiveChatMsgEvent {
	private Message message;
	/**
	 * Null until MessageSaveUtil.prepareEvent has saved the message.
	 */
	private Chat chat;

	public ReceiveChatMsgEvent(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}

	public Chat getChat() {
		return chat;
	}

	public void setChat(Chat chat) {
		this.chat = chat;
	}
}
