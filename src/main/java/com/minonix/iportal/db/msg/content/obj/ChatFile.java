/*
 * Describes a file sent in a chat. It is either a file already on the server, found through resId,
 * src and chatId, or a file on this device, found through path. localNet chooses between the two.
 */
package com.minonix.iportal.db.msg.content.obj;

import java.io.Serializable;

/**
 * 文件：localNet为1表示服务端已有的文件(resId、src、chatId)，0表示本机文件(path)；size为字节数
 */
public class ChatFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private String format;
	/**
	 * Byte count held as a long, so files larger than 2 GB still fit.
	 */
	private long size;
	/**
	 * An int flag rather than a boolean. A ChatFile on which setLocalNet was never called keeps 0,
	 * the local-file case, so a server file must have 1 set explicitly.
	 */
	private int localNet;
	private String resId;
	private String src;
	private String chatId;
	private String name;
	private String path;

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getLocalNet() {
		return localNet;
	}

	public void setLocalNet(int localNet) {
		this.localNet = localNet;
	}

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
