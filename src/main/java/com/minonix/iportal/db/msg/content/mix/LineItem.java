/*
 * Marks a divider in mixed content and carries no fields beyond those of Item.
 */
package com.minonix.iportal.db.msg.content.mix;

/**
 * 分隔线
 */
public class LineItem extends Item {
	private static final long serialVersionUID = 1L;
}
