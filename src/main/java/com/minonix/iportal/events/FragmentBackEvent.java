package com.minonix.iportal.events;

/**
 * A fragment ("msg", "my", "app") asks its host to go back.
 */
public class FragmentBackEvent {
	/**
	 * Receivers match on this name, so senders must use exactly "msg", "my" or "app".
	 */
	public String fragmentName;

	public FragmentBackEvent(String fragmentName) {
		this.fragmentName = fragmentName;
	}
}
