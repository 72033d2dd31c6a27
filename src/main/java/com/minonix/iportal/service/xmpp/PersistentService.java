package com.minonix.iportal.service.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the process, and with it the IM connection, alive while the app runs; restarted by the
 * system it logs in again. Stopped by MainActivity when the app exits.
 */
public class PersistentService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// init must come before launch, because launch returns false without a context. launch
		// does nothing when a connection exists or is being made.
		XMPPManager.getInstance().init(getApplicationContext());
		XMPPManager.getInstance().launch();
		// START_STICKY: the system recreates the service after killing it. This method then runs
		// again and logs in again.
		return START_STICKY;
	}
}
