package com.minonix.iportal.util;

/**
 * Told when a link span in a message text is clicked.
 */
public interface OnUrlClickListener {

	/**
	 * Carries no link; the listener learns only that a link was clicked.
	 */
	void onClickUrl();
}
