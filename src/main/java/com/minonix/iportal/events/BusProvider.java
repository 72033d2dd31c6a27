package com.minonix.iportal.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app-wide otto bus. Posts may come from any thread (push receivers, the JS bridge); they are
 * delivered on the main thread: directly when posted there, otherwise through the main Looper.
 */
public final class BusProvider {

	private static final Bus BUS = new MainThreadBus();

	public static Bus getInstance() {
		return BUS;
	}

	private BusProvider() {
	}

	private static class MainThreadBus extends Bus {
		MainThreadBus() {
			// ANY turns off otto's own thread check, because post() below moves delivery to the
			// main thread itself.
			super(ThreadEnforcer.ANY);
		}

		@Override
		public void post(final Object event) {
			// On the main thread, delivery is synchronous and the handlers have run before post()
			// returns.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				super.post(event);
			} else {
				// From any other thread, post() returns at once. Events from one thread still
				// arrive in the order they were posted.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						MainThreadBus.super.post(event);
					}
				});
			}
		}
	}
}
