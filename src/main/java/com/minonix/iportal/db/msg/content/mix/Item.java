/*
 * Common serializable base type for every element of a mixed message.
 */
package com.minonix.iportal.db.msg.content.mix;

import java.io.Serializable;

/**
 * 图文混排消息(ChatMix)中的一个元素
 */
public abstract class Item implements Serializable {
	private static final long serialVersionUID = 1L;
}
