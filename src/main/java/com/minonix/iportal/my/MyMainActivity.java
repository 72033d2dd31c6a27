/*
 * Main "my" screen for profile, feedback and gesture lock, plus a single button that logs in or
 * out depending on whether a current user exists. showUser reads the current user on every
 * onResume and after logout, so the name and the button label follow the login state. Profile and
 * gesture lock go through startIfLogin, which sends a logged-out user to the login screen instead.
 * Feedback opens without that check.
 */
package com.minonix.iportal.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ViewUtil;

/**
 * 我的：个人资料、意见反馈、手势密码、登录与退出
 */
public class MyMainActivity extends SudyActivity {

	private TextView nameView;
	private TextView logoutView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_main);
		ViewUtil.initCommonActionBar(this, "我的", backListener);
		nameView = (TextView) findViewById(R.id.my_name);
		logoutView = (TextView) findViewById(R.id.my_logout);
		findViewById(R.id.my_detail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startIfLogin(UserDetailActivity.class);
			}
		});
		findViewById(R.id.my_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyMainActivity.this, UserFeedBackActivity.class));
			}
		});
		findViewById(R.id.my_gesture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startIfLogin(LockRegisterActivity.class);
			}
		});
		// The same view acts as login when no user is current, so the click checks the user before
		// starting the exit flow.
		logoutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SeuMobileUtil.getCurrentUser() == null) {
					SeuMobileUtil.startLoginActivity(MyMainActivity.this);
					return;
				}
				ExitUtil exitUtil = new ExitUtil(MyMainActivity.this);
				// On done, the shared MainActivity.isLogin flag is cleared and the labels are
				// redrawn. On fail, only a toast appears and the user stays shown.
				exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
					@Override
					public void onDone() {
						MainActivity.isLogin = false;
						showUser();
					}

					@Override
					public void onFail() {
						toast("退出失败");
					}
				});
				exitUtil.exitClear(SeuMobileUtil.getCurrentUserId());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here picks up a login completed on another screen.
		showUser();
	}

	private void showUser() {
		User user = SeuMobileUtil.getCurrentUser();
		nameView.setText(user == null ? "未登录" : user.getUserName());
		logoutView.setText(user == null ? "登录" : "退出登录");
	}

	/**
	 * Opens clazz only for a logged-in user; otherwise it starts login, and this code does not
	 * open the target afterwards.
	 */
	private void startIfLogin(Class<?> clazz) {
		if (SeuMobileUtil.getCurrentUser() == null) {
			SeuMobileUtil.startLoginActivity(this);
		} else {
			startActivity(new Intent(this, clazz));
		}
	}
}
