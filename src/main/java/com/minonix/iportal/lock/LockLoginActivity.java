/*
 * Gates entry to the main screen behind the gesture stored under "gestureLock" plus the current
 * user id. onCreate loads the stored hash and wires the 3x3 pad shared from LockRegisterActivity,
 * which appends dot indexes to pattern as they are tapped. unlock hashes that string with
 * MdUtil.MD5_key and compares it. A match opens MainActivity; each miss uses up one of MAX_TIMES
 * tries. Running out of tries, or tapping the forget text, goes through reLogin, which leads to
 * LoginActivity whether ExitUtil's exit succeeds or fails.
 */
package com.minonix.iportal.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.MdUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动时的手势解锁；忘记手势或多次错误时清除手势并退出登录，转到登录页重新登录
 */
public class LockLoginActivity extends SudyActivity {

	/**
	 * Five tries in total: leftTimes counts down from here and the fifth miss calls reLogin.
	 */
	private static final int MAX_TIMES = 5;

	private TextView tipView;
	private TextView[] dots = new TextView[9];
	private StringBuilder pattern = new StringBuilder();
	/**
	 * Keeps its initial value when the stored lock cannot be parsed or lacks a password key,
	 * because the JSONException is only printed.
	 */
	private String password = "";
	private int leftTimes = MAX_TIMES;
	private long userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock);
		getSupportActionBar().hide();
		userId = SeuMobileUtil.getCurrentUserId();
		try {
			password = new JSONObject(PreferenceUtil.getInstance(this).queryPersistSysString("gestureLock" + userId))
					.getString("password");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		tipView = (TextView) findViewById(R.id.lock_tip);
		tipView.setText("请绘制手势密码解锁");
		LockRegisterActivity.initPad(this, dots, pattern);

		TextView forgetView = (TextView) findViewById(R.id.lock_left);
		forgetView.setText("忘记手势密码");
		forgetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reLogin();
			}
		});
		TextView unlockView = (TextView) findViewById(R.id.lock_right);
		unlockView.setText("解锁");
		unlockView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unlock();
			}
		});
	}

	private void unlock() {
		// Hashes before clearing, because clearPattern empties the same builder.
		String input = MdUtil.MD5_key(pattern.toString());
		LockRegisterActivity.clearPattern(dots, pattern);
		if (input.equals(password)) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		// For example, after two misses leftTimes is 3 and the tip shows 3; when it reaches 0 the
		// user is sent to log in again.
		leftTimes--;
		if (leftTimes <= 0) {
			toast("手势密码错误次数过多，请重新登录");
			reLogin();
		} else {
			tipView.setText("手势密码错误，还可以再输入" + leftTimes + "次");
		}
	}

	private void reLogin() {
		// Overwrites the stored lock with an empty string before logging out, so the stored hash
		// is gone whatever exitClear reports.
		PreferenceUtil.getInstance(this).savePersistSys("gestureLock" + userId, "");
		ExitUtil exitUtil = new ExitUtil(this);
		// Both outcomes lead to toLogin, so a failed exit does not leave the user on this screen.
		exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
			@Override
			public void onDone() {
				toLogin();
			}

			@Override
			public void onFail() {
				toLogin();
			}
		});
		exitUtil.exitClear(userId);
	}

	private void toLogin() {
		MainActivity.isLogin = false;
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("toClass", MainActivity.class.getName());
		// "isGestureLock" is the same extra name that LockRegisterActivity reads to decide whether
		// to open MainActivity after saving.
		intent.putExtra("isGestureLock", true);
		intent.putExtra("logBeforeUserId", userId);
		startActivity(intent);
		finish();
	}
}
