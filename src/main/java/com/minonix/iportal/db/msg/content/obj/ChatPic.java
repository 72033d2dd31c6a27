/*
 * A full-size picture resource, with all its fields taken from ChatRes.
 */
package com.minonix.iportal.db.msg.content.obj;

/**
 * 图片原图（字段见ChatRes）
 */
public class ChatPic extends ChatRes {
	private static final long serialVersionUID = 1L;
}
