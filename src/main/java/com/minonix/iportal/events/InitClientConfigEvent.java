package com.minonix.iportal.events;

/**
 * Posted when the client config request has ended (whatever its result).
 */
public class InitClientConfigEvent {
	/**
	 * Posted on failure too, so receiving it does not mean the config loaded.
	 */
	public String msg;

	public InitClientConfigEvent(String msg) {
		this.msg = msg;
	}
}
