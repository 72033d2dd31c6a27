package com.minonix.iportal.util;

/**
 * Result of installing or updating an app through AppOperationUtil. A failure is ignored unless
 * overridden.
 */
public abstract class AppInstallListener {

	/**
	 * Subclasses must handle success; failure has an empty default.
	 */
	public abstract void onInstallSuccess();

	public void onInstallFailure() {
	}
}
