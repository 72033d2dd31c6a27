package com.minonix.iportal.service.net;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

/**
 * Campus Wi-Fi portal auto-login (started for the nju package only). The portal is a device-side
 * network this build has no stand-in for: the service checks for a Wi-Fi connection, reports it
 * and stops.
 */
public class WifiProcess extends Service {
	private static final String TAG = "WifiProcess";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// cm may be null, and getActiveNetworkInfo() is null when there is no active network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
			Log.i(TAG, "wifi connected: " + info.getExtraInfo() + ", no campus portal to log in to");
		} else {
			Log.i(TAG, "no wifi connection");
		}
		// stopSelf(startId) stops only if no later start arrived, so a newer start request is not
		// cut off.
		stopSelf(startId);
		// START_NOT_STICKY: the system does not restart this service after killing it.
		return START_NOT_STICKY;
	}
}
