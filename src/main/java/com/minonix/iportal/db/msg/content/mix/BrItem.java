/*
 * Marker item for a line break; it carries no data.
 */
package com.minonix.iportal.db.msg.content.mix;

/**
 * 换行
 */
public class BrItem extends Item {
	private static final long serialVersionUID = 1L;
}
