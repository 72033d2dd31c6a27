package com.minonix.iportal.view;

/**
 * One entry of the chat long-press menu.
 */
public class QQTipItem {

	private String title;

	/**
	 * The title is both what the menu draws and what onItemClick reports.
	 */
	public QQTipItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
