package com.minonix.iportal.service.httpserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.minonix.iportal.util.Urls;

/**
 * Keeps the local HTTP server (SimpleServer on Urls.HTTPPORT) running with the app.
 */
public class HttpService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SimpleServer.startServer(this, Urls.HTTPPORT);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		SimpleServer.stopServer();
		super.onDestroy();
	}
}
