/*
 * Base type for the audio, picture and thumbnail resources of a message. It holds a server
 * resource id, a format and a local file path. The subclasses add no fields, so all three share
 * this shape.
 */
package com.minonix.iportal.db.msg.content.obj;

import java.io.Serializable;

/**
 * 消息中的资源文件（语音、图片原图、缩略图）：resId为服务端资源id，path为本机文件路径（发送方）
 */
public class ChatRes implements Serializable {
	private static final long serialVersionUID = 1L;

	private String resId;
	private String format;
	private String path;

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
