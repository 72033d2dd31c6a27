/*
 * Shows the forced-offline screen after the account signs in on another device, ends the local
 * session, and lets the user either log in again or go on to MainActivity. startSelfActivity puts
 * the login time and device name into the Intent. onCreate shows them in the tip, sets
 * MainActivity.isLogin to false, and runs ExitUtil's clean-up for the current user id. Both
 * buttons first clear the activity stack through ActivityUtil, and Back does what the leave button
 * does.
 */
package com.minonix.iportal.lock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.OauthLoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.ActivityUtil;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.SeuMobileUtil;

/**
 * 账号在其他设备登录被迫下线：退出当前登录，可重新登录或以离线模式进入
 */
public class ForceOfflineActivity extends SudyActivity {

	public static void startSelfActivity(Context ctx, String date, String fromDeviceName) {
		Intent intent = new Intent(ctx, ForceOfflineActivity.class);
		// NEW_TASK lets a Context that is not an Activity, such as a service or receiver, start
		// this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("date", date);
		intent.putExtra("fromDeviceName", fromDeviceName);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_force_offline);
		getSupportActionBar().hide();
		// Either extra may be null if the Intent came from somewhere other than startSelfActivity.
		// String concatenation then shows the word null in the tip.
		String date = getIntent().getStringExtra("date");
		String device = getIntent().getStringExtra("fromDeviceName");
		((TextView) findViewById(R.id.offline_tip)).setText("您的账号于" + date + "在" + device
				+ "上登录，您已被迫下线。如非本人操作，请及时修改密码。");
		findViewById(R.id.offline_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the other activities before the login screen opens, so the screens of the
				// old session are not left behind it.
				ActivityUtil.clearActivity();
				Intent intent = new Intent(ForceOfflineActivity.this,
						SeuMobileUtil.getLoginType(ForceOfflineActivity.this) == 0 ? LoginActivity.class : OauthLoginActivity.class);
				intent.putExtra("fromOffline", true);
				startActivity(intent);
			}
		});
		findViewById(R.id.offline_leave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUtil.clearActivity();
				startActivity(new Intent(ForceOfflineActivity.this, MainActivity.class));
			}
		});

		// Marks the session as logged out as soon as the screen is created, before either button
		// can be pressed.
		MainActivity.isLogin = false;
		// Runs on every creation of this activity, using the current user id as read at that
		// moment.
		new ExitUtil(this).exitClear(SeuMobileUtil.getCurrentUserId());
	}

	@Override
	public void onBackPressed() {
		// Back does the same as the leave button: it clears activities and opens MainActivity
		// instead of simply closing this screen.
		findViewById(R.id.offline_leave).performClick();
	}
}
