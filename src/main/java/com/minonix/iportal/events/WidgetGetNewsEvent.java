package com.minonix.iportal.events;

/**
 * An index widget asks to show a news column.
 */
public class WidgetGetNewsEvent {
	/**
	 * Ids arrive as strings, while Article and NavigationRss store them as long. Convert before
	 * querying.
	 */
	public String siteId;
	public String columnId;
	public String columnName;

	public WidgetGetNewsEvent(String siteId, String columnId, String columnName) {
		this.siteId = siteId;
		this.columnId = columnId;
		this.columnName = columnName;
	}
}
