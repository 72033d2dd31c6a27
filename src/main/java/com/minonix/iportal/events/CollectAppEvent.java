package com.minonix.iportal.events;

/**
 * type 1: the favourite apps changed; type 2: the app grid entered edit mode.
 */
public class CollectAppEvent {
	/**
	 * There are no constants, so sender and receiver must agree on the literal 1 or 2.
	 */
	public int type;

	public CollectAppEvent(int type) {
		this.type = type;
	}
}
