/*
 * A voice file resource, with all its fields taken from ChatRes.
 */
package com.minonix.iportal.db.msg.content.obj;

/**
 * 语音文件（字段见ChatRes）
 */
public class ChatAudio extends ChatRes {
	private static final long serialVersionUID = 1L;
}
