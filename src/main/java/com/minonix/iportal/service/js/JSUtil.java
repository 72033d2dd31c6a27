/*
 * Starts Android screens on behalf of JS services. startActivity launches an Intent and reports
 * only whether the launch worked through the page callback. startActivityForResult adds a headless
 * ResultFragment to the calling Activity; the fragment launches the Intent from its onCreate,
 * passes the returned result to the listener once, and then removes itself.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.minonix.iportal.util.SeuLogUtil;

/**
 * JS服务启动界面的工具
 */
public class JSUtil {

	public static void startActivity(Context context, Intent intent) {
		startActivity(context, intent, null);
	}

	/**
	 * 启动界面，结果通过callback返回给页面
	 */
	public static void startActivity(Context context, Intent intent, JsCall.Callback callback) {
		// Starting an Activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
		// startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			// SUCCESS means only that the screen was launched, not that the user finished anything
			// there.
			if (callback != null) {
				callback.sendResult(new JsCall.Result(JsCall.Result.SUCCESS, "", null));
			}
		} catch (ActivityNotFoundException e) {
			SeuLogUtil.error(e);
			if (callback != null) {
				callback.sendResult(new JsCall.Result(JsCall.Result.ERROR, "没有找到可以打开的应用", null));
			}
		}
	}

	/**
	 * 在页面所在的Activity中启动界面并取得返回结果（借助一个不可见的Fragment接收onActivityResult）
	 */
	public static void startActivityForResult(Context context, final Intent intent, final ResultListener listener) {
		// Precondition: context must be an Activity, since the result comes back through a
		// fragment in it.
		final Activity activity = (Activity) context;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ResultFragment fragment = new ResultFragment();
				fragment.intent = intent;
				fragment.listener = listener;
				FragmentManager manager = activity.getFragmentManager();
				// The fragment has no view and is added only by tag; its own onCreate starts the
				// Intent.
				manager.beginTransaction().add(fragment, ResultFragment.class.getName()).commitAllowingStateLoss();
			}
		});
	}

	public interface ResultListener {
		/**
		 * @param started 界面是否启动成功，false时resultCode与data无意义
		 */
		public void onResult(boolean started, int resultCode, Intent data);
	}

	public static class ResultFragment extends Fragment {
		private static final int REQUEST_CODE = 1;
		private Intent intent;
		private ResultListener listener;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Launching only when there is no saved state stops a recreated fragment from starting
			// the screen a second time.
			if (savedInstanceState == null && intent != null) {
				try {
					startActivityForResult(intent, REQUEST_CODE);
				} catch (ActivityNotFoundException e) {
					SeuLogUtil.error(e);
					finish(false, Activity.RESULT_CANCELED, null);
				}
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Results for any other request code are ignored.
			if (requestCode == REQUEST_CODE) {
				finish(true, resultCode, data);
			}
		}

		private void finish(boolean started, int resultCode, Intent data) {
			if (listener != null) {
				listener.onResult(started, resultCode, data);
				// The listener is cleared so it fires at most once.
				listener = null;
			}
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}
}
