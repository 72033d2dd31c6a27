package com.minonix.iportal.util;

/**
 * Screen measures in pixels, recorded by SudyActivity when a screen starts.
 */
public class DeviceInfo {
	/**
	 * These are 0 until a screen records them, so code that runs earlier sees 0.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int statusHeight;
	public static int displayHeight;
}
