package com.minonix.iportal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The state of the device's network.
 */
public class NetWorkHelper {

	/** True when a network is connected. */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Connected, not merely connecting; no active network gives false.
		return info != null && info.isConnected();
	}

	/** The Wi-Fi address as "a.b.c.d", or "" when Wi-Fi has none. */
	public static String getWifiIp(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm == null) {
			return "";
		}
		WifiInfo info = wm.getConnectionInfo();
		int ip = info == null ? 0 : info.getIpAddress();
		if (ip == 0) {
			return "";
		}
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	}
}
