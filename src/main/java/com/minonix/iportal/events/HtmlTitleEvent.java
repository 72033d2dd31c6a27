package com.minonix.iportal.events;

/**
 * A web page set its title through the JS bridge.
 */
public class HtmlTitleEvent {
	/**
	 * Posted from the JS bridge but delivered on the main thread, so the title can go straight to
	 * views.
	 */
	public String title;

	public HtmlTitleEvent(String title) {
		this.title = title;
	}
}
