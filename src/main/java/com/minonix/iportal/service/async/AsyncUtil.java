package com.minonix.iportal.service.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs work in the background or on the main thread.
 */
public class AsyncUtil {
	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncUtil");
			t.setDaemon(true);
			return t;
		}
	});

	public static void execute(Runnable runnable) {
		executor.execute(runnable);
	}

	/**
	 * Runs at once when called on the main thread, otherwise posts to the main Looper.
	 */
	public static void runOnMainThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
