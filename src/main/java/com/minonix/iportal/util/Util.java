package com.minonix.iportal.util;

/**
 * Resets the swipe state of the conversation list after its rows change.
 */
public class Util {

	/** Closes every open row and forgets the rows MsgUtil tracks. */
	public static void clear() {
		// Runs before clear, while MsgUtil still tracks the rows to close.
		MsgUtil.recoverViews(null);
		MsgUtil.clear();
	}
}
