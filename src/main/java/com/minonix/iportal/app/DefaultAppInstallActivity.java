/*
 * Fetches the default app list once, then installs the apps one at a time, each install's callback
 * starting the next. Success and failure both move on, so one failed install does not stop the
 * rest. done runs when the request fails or the index passes the end; it posts CollectAppEvent(1)
 * and then either opens the main screen or finishes, depending on Urls.MandatoryLogin.
 */
package com.minonix.iportal.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.CollectAppEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppInstallListener;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.constant.ConfigConstant;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首次登录后安装默认应用，装完回到主界面
 */
public class DefaultAppInstallActivity extends SudyActivity {

	private List<CacheApp> apps = new ArrayList<CacheApp>();
	/**
	 * Index of the next app to install; it only grows.
	 */
	private int index = 0;
	private TextView tipView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_default_app_install);
		getSupportActionBar().hide();
		tipView = (TextView) findViewById(R.id.default_install_tip);
		progressBar = (ProgressBar) findViewById(R.id.default_install_progress);
		tipView.setText("正在获取默认应用...");
		getDefaultApps();
	}

	private void getDefaultApps() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Get_Default_App_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				done();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// If result is not "1", or parsing throws midway, apps keeps whatever was
					// parsed before, possibly nothing, and installNext then goes straight to done.
					if (response != null && response.getString("result").equals("1")) {
						JSONArray data = response.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							apps.add(JSONObjectUtil.analysisCacheApp(data.getJSONObject(i)));
						}
					}
				} catch (Exception e) {
					SeuLogUtil.error(e);
				}
				// The bar counts installs: its max is the app count.
				progressBar.setMax(apps.size());
				installNext();
			}
		});
	}

	private void installNext() {
		if (index >= apps.size()) {
			done();
			return;
		}
		CacheApp app = apps.get(index);
		tipView.setText("正在安装 " + app.getName() + " (" + (index + 1) + "/" + apps.size() + ")");
		// Progress shows the installs already finished: with 3 apps, the first install shows 0 of
		// 3 while the text reads (1/3).
		progressBar.setProgress(index);
		// Incremented before installing so the listener's call to installNext picks the following
		// app.
		index++;
		AppOperationUtil.getInstance(this, AppOperationUtil.MODE_DEFAULT).setInstallListener(new AppInstallListener() {
			@Override
			public void onInstallSuccess() {
				installNext();
			}

			@Override
			public void onInstallFailure() {
				super.onInstallFailure();
				installNext();
			}
		}).installDefaultApp(app);
	}

	private void done() {
		progressBar.setVisibility(View.GONE);
		BusProvider.getInstance().post(new CollectAppEvent(1));
		if (Urls.MandatoryLogin == ConfigConstant.MandatoryLogin) {
			new InitUtil(this).passToMainActivity();
		} else {
			finish();
		}
	}
}
