/*
 * Hosts a web app in SeuWebView under a custom navigation bar configured from intent extras:
 * fullscreen, orientation, bar visibility and colour, title, back, close and right-button type.
 * The title comes from the title extra, else appName, then from page titles unless fixed, and from
 * HtmlTitleEvent or the static pageTitle set by the page. getWindowUrl and getWindowId are
 * protected so subclasses can supply the URL and window id given to the web view.
 */
package com.minonix.iportal.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.HtmlTitleEvent;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SeuWebView;
import com.squareup.otto.Subscribe;

/**
 * 打开web微应用（本地应用、本机HttpService提供的页面或远程地址）
 */
public class HtmlAppActivity extends SudyActivity {

	// 页面通过NavigationService.setTitle设置的标题
	public static String pageTitle;

	protected SeuWebView webView;
	private TextView titleView;
	private ProgressBar progressBar;
	// 应用指定了标题时不再使用页面的<title>
	private boolean fixedTitle;
	private boolean firstResume = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Window flags are set before super.onCreate and setContentView so the fullscreen layout
		// takes effect.
		if (intent.getIntExtra("hideStatusBar", 0) == 1) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onCreate(savedInstanceState);
		// Cleared so a title left by an earlier page is not shown on the first resume.
		pageTitle = null;
		setContentView(R.layout.activity_html_app);
		SeuUtil.hideActionBar(this);

		String orientation = intent.getStringExtra("orientation");
		// Any other value leaves the orientation to the system.
		if ("landscape".equals(orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if ("portrait".equals(orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		initNavigationBar(intent);
		initWebView();
		String url = getWindowUrl();
		if (url != null && url.length() > 0) {
			webView.loadUrl(url);
		}
	}

	/**
	 * 要打开的地址
	 */
	protected String getWindowUrl() {
		return getIntent().getStringExtra("appUrl");
	}

	/**
	 * 页面的窗口地址，JS接口据此检查应用的权限
	 */
	protected String getWindowId() {
		String appId = getIntent().getStringExtra("APP_ID");
		if (appId == null || appId.length() == 0) {
			return null;
		}
		// Example: APP_ID "42" gives "a:42"; a missing or empty id gives null.
		return "a:" + appId;
	}

	private void initNavigationBar(Intent intent) {
		RelativeLayout navBar = (RelativeLayout) findViewById(R.id.html_app_navbar);
		titleView = (TextView) findViewById(R.id.html_app_title);
		TextView backView = (TextView) findViewById(R.id.html_app_back);
		TextView closeView = (TextView) findViewById(R.id.html_app_close);
		TextView rightView = (TextView) findViewById(R.id.html_app_right);

		// An appDisplayBar of 1 hides the bar; its buttons are still configured.
		if (intent.getIntExtra("appDisplayBar", 0) == 1) {
			navBar.setVisibility(View.GONE);
		}
		String navBarColor = intent.getStringExtra("navBarColor");
		boolean colored = false;
		if (navBarColor != null && navBarColor.length() > 0) {
			// Color.parseColor throws IllegalArgumentException for unknown formats; the error is
			// then logged and the skin background used instead.
			try {
				navBar.setBackgroundColor(Color.parseColor(navBarColor));
				colored = true;
			} catch (IllegalArgumentException e) {
				SeuLogUtil.error(e);
			}
		}
		if (!colored) {
			dynamicAddSkinEnableView(navBar, "background", R.color.actionbar_bg_normal);
		}

		String title = intent.getStringExtra("title");
		if (title != null && title.length() > 0) {
			// A given title is kept against page titles, since onReceivedTitle then ignores them,
			// though HtmlTitleEvent and pageTitle still replace it.
			fixedTitle = true;
		} else {
			title = intent.getStringExtra("appName");
		}
		titleView.setText(title == null ? "" : title);

		if (intent.getIntExtra("hideBackButton", 0) == 1) {
			backView.setVisibility(View.GONE);
		}
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		if (intent.getIntExtra("hideCloseButton", 0) == 1) {
			closeView.setVisibility(View.GONE);
		}
		// Close finishes at once, while back first walks the web history.
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String rightButtonType = intent.getStringExtra("rightButtonType");
		if ("refresh".equals(rightButtonType)) {
			rightView.setText(R.string.webapp_refresh);
			rightView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					webView.reload();
				}
			});
		} else if ("share".equals(rightButtonType)) {
			rightView.setText(R.string.webapp_share);
			rightView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					// Shares the URL currently loaded, which may differ from appUrl after
					// navigation.
					share.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
					startActivity(Intent.createChooser(share, titleView.getText()));
				}
			});
		} else {
			// Any other type, or none, hides the right button.
			rightView.setVisibility(View.GONE);
		}
	}

	private void initWebView() {
		webView = (SeuWebView) findViewById(R.id.html_app_webview);
		webView.setCurWindowId(getWindowId());
		progressBar = (ProgressBar) findViewById(R.id.html_app_progress);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Shown on each page start and hidden on finish; onProgressChanged fills it in
				// between.
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (!fixedTitle && title != null && title.length() > 0) {
					titleView.setText(title);
				}
			}
		});
	}

	/**
	 * Otto delivers this only while registered, between onResume and onPause.
	 */
	@Subscribe
	public void onHtmlTitle(HtmlTitleEvent event) {
		titleView.setText(event.title);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
		// 页面在界面注册事件前设置的标题
		if (firstResume && pageTitle != null) {
			titleView.setText(pageTitle);
		}
		// Only the first resume applies pageTitle, so a later resume does not overwrite titles set
		// since.
		firstResume = false;
	}

	@Override
	protected void onPause() {
		// Pairs with the register in onResume, so title events are ignored while paused.
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	private void goBack() {
		// Back steps through web history first and closes the screen only when there is none.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	protected void onDestroy() {
		// Destroys the web view before the activity goes, releasing its resources.
		webView.destroy();
		super.onDestroy();
	}
}
