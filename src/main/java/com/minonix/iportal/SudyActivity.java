/*
 * Every screen builds on this class. It paints the status bar from the current skin colour and
 * repaints it when the skin changes, unless responding is turned off. A static isActive flag
 * records whether the app is in front: onResume sets it, and onStop clears it only when the app's
 * main process is no longer at foreground importance. getResources pins the configuration to
 * defaults, so text ignores the system font scale.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.feng.skin.manager.entity.DynamicAttr;
import cn.feng.skin.manager.listener.IDynamicNewView;
import cn.feng.skin.manager.listener.ISkinUpdate;
import cn.feng.skin.manager.loader.SkinInflaterFactory;
import cn.feng.skin.manager.loader.SkinManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minonix.iportal.presenters.NetBasePresenter;
import com.minonix.iportal.skin.StatusBarBackground;
import com.minonix.iportal.util.ActivityUtil;
import com.minonix.iportal.util.DeviceInfo;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.constant.ConfigConstant;
import com.minonix.iportal.view.SystemBarTintManager;

import java.util.List;

/**
 * Base activity that hooks skin inflation, tracks itself in ActivityUtil.activitys from create to
 * destroy, and binds an optional presenter of view type V.
 */
public class SudyActivity<V, T extends NetBasePresenter<V>> extends SherlockFragmentActivity implements
		ISkinUpdate, IDynamicNewView{

	public static boolean isActive = false; // 界面是否在前台的判断

	private SkinInflaterFactory mSkinInflaterFactory;
	/**
	 * When false, onThemeUpdate returns at once, and neither the skin nor the status bar colour is
	 * reapplied.
	 */
	private boolean isResponseOnSkinChanging = true;

	/**
	 * If a subclass assigns this before calling super.onCreate, it is attached during create;
	 * otherwise it is first attached in onResume.
	 */
	public T mPresenter;

	protected SudyActivity activity;
	/**
	 * Defaults to Object.toString, the class name plus a hash, unless a subclass overrides
	 * toString.
	 */
	public String TAG = toString();
	/**
	 * Last status-bar colour chosen; changeStatusColor overwrites it on every call.
	 */
	private int color = 0;

	protected View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SudyActivity.this.finish();
		}
	};

	@Override
	    protected void onCreate(final Bundle savedInstanceState) {
		// The factory must be installed before super.onCreate and before any layout is inflated,
		// because a LayoutInflater accepts a factory only once.
		mSkinInflaterFactory = new SkinInflaterFactory();
		getLayoutInflater().setFactory(mSkinInflaterFactory);
			super.onCreate(savedInstanceState);
			activity = this;
			// Added here and removed in onDestroy, so the list holds only activities that have not
			// yet been destroyed.
			ActivityUtil.activitys.add(this);

			activity = this;
		if (mPresenter != null) {
			mPresenter.attachView(this, this);
		}
		changeStatusColor();
	}

	/**
	 * Full-screen windows only record the screen size. Below KitKat nothing happens. Otherwise the
	 * skin's status colour is used, and a value of -1 falls back to actionbar_bg_normal.
	 */
	public void changeStatusColor() {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		if ((winParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			//全屏
			DeviceInfo.screenWidth = SeuMobileUtil.getScreenWidth(this);
			DeviceInfo.screenHeight = SeuMobileUtil.getScreenHeight(this);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //4.4以上
				Log.i("SkinBaseActivity", "changeStatus");
				//取皮肤配置好的状态栏颜色
				color = SkinManager.getInstance().getColorStatusBar();
				if (color != -1) {
					// For the suda client with the suda theme number, R.color.suda_app replaces
					// whichever colour the skin branch picked.
					if (Urls.TargetType == ConfigConstant.ClientType_suda && SettingManager.getInitBarNum(activity) == ConfigConstant.DifferentThemeNum_IsSuda){
						color = getResources().getColor(R.color.suda_app);
					}
					Log.e("test","第一次进入颜色:"+color);
						StatusBarBackground mStatusBarBackground = new StatusBarBackground(this,color);
						mStatusBarBackground.setStatusBarbackColor();
				} else {
						color = getResources().getColor(R.color.actionbar_bg_normal);
					if (Urls.TargetType == ConfigConstant.ClientType_suda && SettingManager.getInitBarNum(activity) == ConfigConstant.DifferentThemeNum_IsSuda){
						color = getResources().getColor(R.color.suda_app);
					}
					StatusBarBackground mStatusBarBackground = new StatusBarBackground(this,color);
					mStatusBarBackground.setStatusBarbackColor();
				}

			}
		}
	}

	@SuppressLint("NewApi")
	private void setStatusBar() {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		if ((winParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			//全屏
			DeviceInfo.screenWidth = SeuMobileUtil.getScreenWidth(this);
			DeviceInfo.screenHeight = SeuMobileUtil.getScreenHeight(this);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //4.4以上
				setTranslucentStatus(true);
			}
			try {
				SystemBarTintManager tintManager = new SystemBarTintManager(this);
				tintManager.setStatusBarTintEnabled(true);
				//取皮肤配置好的状态栏颜色
				color = SkinManager.getInstance().getColorStatusBar();
				tintManager.setStatusBarTintColor(color);
				DeviceInfo.statusHeight = tintManager.getConfig().getStatusBarHeight();
				DeviceInfo.screenWidth = SeuMobileUtil.getScreenWidth(this);
				DeviceInfo.screenHeight = SeuMobileUtil.getScreenHeight(this);
				DeviceInfo.displayHeight = DeviceInfo.screenHeight - DeviceInfo.statusHeight;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}


	/**
	 * Only stores the colour; nothing is repainted until changeStatusColor runs, and that call
	 * replaces it with the skin colour.
	 */
	protected void setStatusColor(int tempColor) {
		color = tempColor;
	}

	protected void toast(String content) {
		ToastUtil.show(content);
	}

	protected void toast(int content) {
		ToastUtil.show(content);
	}

	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		try {
			// 禁止app字体大小跟随系统字体大小调节
			Configuration config = new Configuration();
			config.setToDefaults();
			res.updateConfiguration(config, res.getDisplayMetrics());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	protected void onResume() {
		// A static flag shared by all activities, so only the first resume after going to the
		// background logs the wake-up.
		if (!isActive) {// 从后台唤醒
			isActive = true;
			Log.i("ACTIVITY", "程序从后台唤醒");

		}
		super.onResume();
		if (mPresenter != null) {
			// Attached again on every resume. The presenter then sees this activity even if its
			// view was dropped while the activity was paused.
			mPresenter.attachView(this, this);
		}
		SkinManager.getInstance().attach(this);
	}

	@Override
	protected void onStop() {
		// Another activity of the app may still be in front, so the flag is cleared only when the
		// process itself has lost foreground importance.
		if (!isAppOnForeground()) {
			isActive = false;
			Log.i("ACTIVITY", "程序进入后台");
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes, in order, the list registration, presenter attach, skin attach and inflater
		// factory set up in onCreate and onResume.
		ActivityUtil.activitys.remove(this);
		if (mPresenter != null) {
			mPresenter.detachView();
		}
		SkinManager.getInstance().detach(this);
		mSkinInflaterFactory.clean();
	}

	public void dynamicAddSkinEnableView(View view, String attrName, int attrValueResId) {
		mSkinInflaterFactory.dynamicAddSkinEnableView(this, view, attrName, attrValueResId);
	}

	public void dynamicAddSkinEnableView(View view, List<DynamicAttr> pDAttrs) {
		mSkinInflaterFactory.dynamicAddSkinEnableView(this, view, pDAttrs);
	}

	public final void enableResponseOnSkinChanging(boolean enable) {
		isResponseOnSkinChanging = enable;
	}

	@Override
	public void onThemeUpdate() {
		if (!isResponseOnSkinChanging) {
			return;
		}
		// Reapplies the skin to the views recorded by the factory, then repaints the status bar to
		// match.
		mSkinInflaterFactory.applySkin();
		changeStatusColor();
	}

	@Override
	public void dynamicAddView(View view, List<DynamicAttr> pDAttrs) {
		mSkinInflaterFactory.dynamicAddSkinEnableView(this, view, pDAttrs);
	}

	/**
	 * Matches only the process whose name equals the package, so ":suffix" processes are ignored.
	 * A null process list counts as not foreground.
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context
				.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName) && appProcess.importance ==
					RunningAppProcessInfo
							.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

}
