/*
 * Serializable holder for one file in a file list, carrying an id, a flag for chat or local
 * origin, and the document content with name, file and thumbnail.
 */
package com.minonix.iportal.db.msg;

import com.minonix.iportal.db.msg.content.ChatDocument;

import java.io.Serializable;

/**
 * 文件列表中的一项：net为true时是聊天中收发过的文件（id为消息id），否则是本机文件
 */
public class FileItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private boolean net;
	private ChatDocument chatDocument;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isNet() {
		return net;
	}

	public void setNet(boolean net) {
		this.net = net;
	}

	public ChatDocument getChatDocument() {
		return chatDocument;
	}

	public void setChatDocument(ChatDocument chatDocument) {
		this.chatDocument = chatDocument;
	}
}
