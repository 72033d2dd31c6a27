/*
 * Both entry points end in show(String), which drops the toast when SeuMobileUtil has no context
 * yet.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts on the app context; callable from any thread.
 */
public class ToastUtil {

	public static void show(int resId) {
		Context context = SeuMobileUtil.getContext();
		if (context != null) {
			show(context.getString(resId));
		}
	}

	public static void show(final String msg) {
		final Context context = SeuMobileUtil.getContext();
		if (context == null) {
			return;
		}
		// Off the main thread the toast is posted to the main looper, so it shows only after that
		// thread's current work.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
