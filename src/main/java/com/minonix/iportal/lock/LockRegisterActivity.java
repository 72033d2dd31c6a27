/*
 * Records a new gesture for the current user, or turns the existing one off. Taps on the pad set
 * up by initPad append dot indexes to pattern. confirm demands at least four dots and keeps the
 * first drawing in firstPattern. When a second drawing matches it, confirm stores
 * {"openClose":"1","password":hash} under lockKey. The close button appears only when isOpen finds
 * openClose "1", and it writes {"openClose":"0"} instead. initPad and clearPattern are
 * package-level static, so LockLoginActivity drives the same pad layout with its own dots and
 * builder.
 */
package com.minonix.iportal.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.MdUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置手势密码：依次点选九宫格中的点，两次一致后保存到gestureLock<userId>；已设置时可关闭
 */
public class LockRegisterActivity extends SudyActivity {

	private TextView tipView;
	private TextView leftView;
	private TextView rightView;
	private TextView[] dots = new TextView[9];
	private StringBuilder pattern = new StringBuilder();
	/**
	 * Null while waiting for the first drawing; holds that drawing's index string while waiting
	 * for the repeat.
	 */
	private String firstPattern = null;
	/**
	 * True when started with the "isGestureLock" extra; finishRegister then opens MainActivity
	 * before closing.
	 */
	private boolean isGestureLock;
	private String lockKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock);
		getSupportActionBar().hide();
		isGestureLock = getIntent().getBooleanExtra("isGestureLock", false);
		lockKey = "gestureLock" + SeuMobileUtil.getCurrentUserId();
		tipView = (TextView) findViewById(R.id.lock_tip);
		leftView = (TextView) findViewById(R.id.lock_left);
		rightView = (TextView) findViewById(R.id.lock_right);
		initPad(this, dots, pattern);
		tipView.setText("请绘制手势密码，至少连接4个点");

		leftView.setText("重画");
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Redraw resets both stages, so the next confirm counts as a first drawing again.
				firstPattern = null;
				clearPattern();
				tipView.setText("请绘制手势密码，至少连接4个点");
			}
		});
		rightView.setText("确定");
		rightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		if (isOpen()) {
			TextView closeView = (TextView) findViewById(R.id.lock_close);
			closeView.setVisibility(View.VISIBLE);
			closeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PreferenceUtil.getInstance(LockRegisterActivity.this).savePersistSys(lockKey, "{\"openClose\":\"0\"}");
					toast("手势密码已关闭");
					finishRegister();
				}
			});
		}
	}

	/**
	 * True only when the stored value is JSON whose openClose, trimmed, equals "1". A value of
	 * length 0 or 1 gives false without parsing, and a parse failure or a missing key also gives
	 * false.
	 */
	private boolean isOpen() {
		try {
			String lock = PreferenceUtil.getInstance(this).queryPersistSysString(lockKey);
			return lock.length() > 1 && new JSONObject(lock).getString("openClose").trim().equals("1");
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * The 3x3 pad of lock_pad: a tap selects a dot once and appends its index (0-8) to pattern.
	 */
	static void initPad(SudyActivity<?, ?> activity, TextView[] dots, final StringBuilder pattern) {
		// Expects lock_pad to hold three LinearLayout rows of three TextViews each; index = row *
		// 3 + col, so the middle dot of the bottom row is 2 * 3 + 1 = 7.
		LinearLayout pad = (LinearLayout) activity.findViewById(R.id.lock_pad);
		for (int row = 0; row < 3; row++) {
			LinearLayout line = (LinearLayout) pad.getChildAt(row);
			for (int col = 0; col < 3; col++) {
				final int index = row * 3 + col;
				dots[index] = (TextView) line.getChildAt(col);
				dots[index].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The selected state blocks repeats: a dot already in the pattern ignores
						// further taps, so no index appears twice and a pattern has at most 9
						// digits.
						if (!v.isSelected()) {
							v.setSelected(true);
							pattern.append(index);
						}
					}
				});
			}
		}
	}

	/**
	 * Clears the string and every dot's selected state together; a dot left selected would ignore
	 * taps that the emptied pattern still needs.
	 */
	static void clearPattern(TextView[] dots, StringBuilder pattern) {
		pattern.setLength(0);
		for (TextView dot : dots) {
			dot.setSelected(false);
		}
	}

	private void clearPattern() {
		clearPattern(dots, pattern);
	}

	private void confirm() {
		// One digit per dot: "0124" passes, while "012" is rejected and cleared.
		if (pattern.length() < 4) {
			tipView.setText("至少连接4个点，请重新绘制");
			clearPattern();
			return;
		}
		if (firstPattern == null) {
			firstPattern = pattern.toString();
			clearPattern();
			tipView.setText("请再次绘制手势密码");
		} else if (firstPattern.equals(pattern.toString())) {
			try {
				JSONObject lock = new JSONObject();
				lock.put("openClose", "1");
				// The hash is stored, not the index string; LockLoginActivity hashes its input the
				// same way before comparing.
				lock.put("password", MdUtil.MD5_key(firstPattern));
				PreferenceUtil.getInstance(this).savePersistSys(lockKey, lock.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			toast("手势密码设置成功");
			setResult(RESULT_OK);
			finishRegister();
		} else {
			// A mismatch also discards the first drawing, so the next two confirms form a fresh
			// pair.
			firstPattern = null;
			clearPattern();
			tipView.setText("两次绘制不一致，请重新绘制");
		}
	}

	private void finishRegister() {
		// 从手势解锁重新登录而来时，设置后进入主界面
		if (isGestureLock) {
			startActivity(new Intent(this, MainActivity.class));
		}
		finish();
	}
}
