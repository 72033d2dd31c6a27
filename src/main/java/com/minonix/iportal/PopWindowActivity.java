/*
 * Shows the startup popup and then moves on to the main screen. Its settings are stored under keys
 * suffixed by the id kept in POPUP_WINDOW_ID. Each showing raises the stored shown count and
 * lowers the remaining count. The popup ends by the close button, the back key, or, for type "1"
 * with a positive time, a countdown that ticks once per second. All three paths go through
 * passToMain.
 */
package com.minonix.iportal;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuWebView;

/**
 * 启动弹窗：展示InitUtil保存的弹窗页面，关闭或到时后进入主界面
 */
public class PopWindowActivity extends SudyActivity {

	private Handler handler = new Handler();
	private TextView closeView;
	private int leftSeconds;
	/**
	 * Makes passToMain act once only, even if the countdown and a tap both end the popup.
	 */
	private boolean passed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pop_window);

		PreferenceUtil pu = PreferenceUtil.getInstance(this);
		String id = pu.queryPersistSysString("POPUP_WINDOW_ID");
		String url = pu.queryPersistSysString("POPUP_WINDOW_URL_" + id);
		String type = pu.queryPersistSysString("POPUP_WINDOW_TYPE_" + id);
		String time = pu.queryPersistSysString("POPUP_WINDOW_TIME_" + id);
		String title = pu.queryPersistSysString("POPUP_WINDOW_TITLE_" + id);

		// 记录已显示次数，剩余次数减一；次数为0表示不限次数
		String already = pu.queryPersistSysString("POPUP_WINDOW_ALREADY_COUNT_" + id);
		// An empty stored count counts as 0.
		int alreadyCount = already.trim().length() > 0 ? Integer.parseInt(already.trim()) : 0;
		pu.savePersistSys("POPUP_WINDOW_ALREADY_COUNT_" + id, "" + (alreadyCount + 1));
		String count = pu.queryPersistSysString("POPUP_WINDOW_COUNT_" + id);
		// A remaining count of 3 becomes 2. A count of 1 gives 0, which is stored as empty rather
		// than "0". An empty or "0" count is left unchanged.
		if (count.trim().length() > 0 && !count.trim().equals("0")) {
			int left = Integer.parseInt(count.trim()) - 1;
			pu.savePersistSys("POPUP_WINDOW_COUNT_" + id, left > 0 ? "" + left : "");
		}

		TextView titleView = (TextView) findViewById(R.id.pop_window_title);
		titleView.setText(title);
		titleView.setVisibility(title.length() > 0 ? View.VISIBLE : View.GONE);

		SeuWebView webView = (SeuWebView) findViewById(R.id.pop_window_webview);
		webView.loadUrl(url);

		closeView = (TextView) findViewById(R.id.pop_window_close);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passToMain();
			}
		});

		// disappearType为"1"时按showTime秒自动关闭，否则由用户关闭
		leftSeconds = time.trim().length() > 0 ? Integer.parseInt(time.trim()) : 0;
		// Posted at once, so the first tick shows the full time before counting down.
		if (type.equals("1") && leftSeconds > 0) {
			handler.post(countDown);
		} else {
			closeView.setText("关闭");
		}
	}

	private Runnable countDown = new Runnable() {
		@Override
		public void run() {
			// With 3 seconds, the button reads "跳过 3", "跳过 2" and "跳过 1" one second apart. The
			// next tick, 3 seconds after the start, passes to the main screen.
			if (leftSeconds <= 0) {
				passToMain();
				return;
			}
			closeView.setText("跳过 " + leftSeconds);
			leftSeconds--;
			handler.postDelayed(this, 1000);
		}
	};

	private void passToMain() {
		if (passed) {
			return;
		}
		passed = true;
		// Removes any pending tick so it cannot fire after the popup is left.
		handler.removeCallbacks(countDown);
		new InitUtil(this).passToMainActivity();
	}

	/**
	 * Back goes to the main screen, like the close button, instead of only finishing.
	 */
	@Override
	public void onBackPressed() {
		passToMain();
	}

	@Override
	protected void onDestroy() {
		// Pending ticks are removed so the runnable does not touch the view after destruction.
		handler.removeCallbacks(countDown);
		super.onDestroy();
	}
}
