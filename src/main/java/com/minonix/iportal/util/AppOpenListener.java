package com.minonix.iportal.util;

/**
 * Told when an app cannot be opened, or has been deleted on the server.
 */
public interface AppOpenListener {

	/**
	 * Implementers must handle both cases; neither has a default.
	 */
	void onOpenFailure();

	void onDelete();
}
