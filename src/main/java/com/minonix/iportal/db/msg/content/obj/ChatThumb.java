/*
 * A thumbnail resource, with all its fields taken from ChatRes.
 */
package com.minonix.iportal.db.msg.content.obj;

/**
 * 缩略图（字段见ChatRes）
 */
public class ChatThumb extends ChatRes {
	private static final long serialVersionUID = 1L;
}
