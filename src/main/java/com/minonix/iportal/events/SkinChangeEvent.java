package com.minonix.iportal.events;

/**
 * A new skin was loaded.
 */
public class SkinChangeEvent {
	/**
	 * An int code that sender and receiver must agree on.
	 */
	public int type;

	public SkinChangeEvent(int type) {
		this.type = type;
	}
}
