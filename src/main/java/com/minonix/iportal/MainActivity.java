/*
 * Hosts the main screen: a bottom footer whose radio buttons swap one content fragment in and out
 * of a shared container, with static settings in Urls and ConfigConstant deciding which tabs
 * appear and which fragment variant each tab shows. onCreate starts the XMPP connection, registers
 * the footer buttons for skinning, picks the first fragment and hides tabs by client type.
 * onResume registers with the Otto bus, refreshes the unread badge and queries for new or updated
 * apps, whose results drive a red dot on the app tab. Bus events switch tabs or refresh the badge.
 * For one client type it also reloads the news navigation columns over HTTP into ORMLite tables on
 * background tasks and prefetches the first column's articles.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.app.AppAddActivity;
import com.minonix.iportal.app.AppGenFragment;
import com.minonix.iportal.app.AppListFragment;
import com.minonix.iportal.app.AppMainFragment;
import com.minonix.iportal.app.AppShtvuFragment;
import com.minonix.iportal.app.contact.ContactFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.AppUpdateEvent;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.CollectAppEvent;
import com.minonix.iportal.events.FragmentBackEvent;
import com.minonix.iportal.events.HttpQueryConvsEvent;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.events.RefreshMainActivityEvent;
import com.minonix.iportal.events.ReloadConvFragmentEvent;
import com.minonix.iportal.events.WidgetGetNewsEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.ConversationFragment;
import com.minonix.iportal.msg.MsgMainFragment;
import com.minonix.iportal.msg.ShtvuMsgFrament;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.news.NewsActivity;
import com.minonix.iportal.news.NewsFragment;
import com.minonix.iportal.service.net.WifiProcess;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.PersistentService;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.QueryNetListener;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.UpdateAppUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ViewUtil;
import com.minonix.iportal.util.constant.ConfigConstant;
import com.minonix.iportal.view.FooterView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 底部导航菜单类
 * 
 * 
 */
@SuppressLint("CutPasteId")
public class MainActivity extends SudyActivity {

	/**
	 * Values for From_Type; this class only assigns From_Type_Normal, when an intent asks for the
	 * message tab.
	 */
	public static final int From_Type_Normal = 1;
	public static final int From_Type_Todo = 2;
	public static final int From_Type_Friend = 3;
	private LinearLayout linear_main_view;
	private FooterView footerView; // 底部css样式
	/**
	 * Static so other screens can read it; onCreate and onResume recompute it from
	 * SeuMobileUtil.getCurrentUser(), and it is also saved and restored with the instance state.
	 */
	public static boolean isLogin = false; // 是否已经登录
	public static boolean isKick = false; // 是否已经被踢
	public static int From_Type = 0; // 聊天界面点退出时跳转用
	/**
	 * Read by onNewIntent and always reset to 0 at its end, so a jump happens once; 1 leads to the
	 * message or index path, 2 to the index tab.
	 */
	public static int showType = 0; // 跳转的showType
	/**
	 * Set on each creation and cleared by onWindowFocusChanged once the help overlay has been
	 * added, so that overlay is added at most once per creation.
	 */
	public static boolean isCreate = false;
	/**
	 * Static because the static showRedDot toggles it; onCreate assigns it, so it holds the
	 * red-dot view of the most recently created instance.
	 */
	private static ImageView appUpdateView;

	/**
	 * Each load method assigns a new instance to the matching field before showing it, so these
	 * fields hold the last fragment of each kind and stay null for tabs never opened.
	 */
	private IndexFragment indexFragment; // 首页信息
	private NewsFragment newsFragment;
	private ContactFragment contactFragment;

	private ShopFragment shopFragment;

	private ActivityFragment activityFragment;
	private ShtvuMsgFrament shtvuMsgFrament;
	private AppMainFragment appMainFragment;
	private AppGenFragment appGenFragment;
	private AppShtvuFragment appShtvuFragment;
	private AppListFragment appListFragment;
	private MsgMainFragment msgFragment; // 消息主界面
	/**
	 * Compared by identity in switchFragment and tested with instanceof by the message-tab click
	 * listener, onActivityResult and onWindowFocusChanged to learn which tab is showing.
	 */
	private SherlockFragment currentFragment;// 当前底部Fragment选项
	private IndexNoCardFragment indexNoCardFragment;

	private RadioButton index_footer; // 首页
	private RadioButton news_footer; // 新闻
	private RadioButton msg_footer; // 消息
	private RadioButton app_footer; // 应用
	private RadioButton shop_footer; // 商城
	private RadioButton activity_footer; // 活动

	/**
	 * Written by loadFragment before any login redirect; onActivityResult re-checks this button
	 * after request 3002 succeeds so the footer returns to the tab that was tapped.
	 */
	public static int radioBtnItemId;
	/**
	 * True while an app fragment variant with a cancellable edit mode is shown; the
	 * AppListFragment branch sets it false and onActivityResult clears it before possibly
	 * restoring it.
	 */
	private boolean appFragmentBack = false;
	/**
	 * Set by loadIndexFragment and never cleared here, so once an index page has loaded the index
	 * edit flag is always consulted by onKeyDown and the content click.
	 */
	private boolean indexFragmentBack = false;
	/**
	 * Time of the last back press that showed the exit hint; starting at 0 makes the first press
	 * always show the hint, since the elapsed time then exceeds 2000 ms.
	 */
	private long exitTime = 0L;

	/**
	 * These DAO fields are assigned inside the background tasks just before the batch writes that
	 * read them.
	 */
	private Dao<RssOption, String> rssOptionDao;
	private Dao<NavigationRss, Long> navRssDao;
	private Dao<Article, Long> articleDao;
	private DBHelper dbHelper = null;

	/**
	 * Lazily fetches the shared DBHelper once and reuses it for every DAO and table operation
	 * below.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(activity);
		}
		return dbHelper;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String show = intent.getStringExtra("showType");
		if (show != null && show.length() > 0) {
			// Integer.valueOf throws NumberFormatException for non-numeric text. The parsed value
			// is kept in the static showType (as others set it before starting this screen) until
			// it is acted on below.
			showType = Integer.valueOf(show);
		}

		// With address-book messaging, mandatory login hands off to InitUtil.passToMainActivity
		// and otherwise the index page loads; in other modes the message tab button is checked
		// instead of loading a fragment directly.
		if (showType == 1) {
			// 跳转至聊天界面
			if (Urls.NeedMsg == ConfigConstant.NeedMsg_AdressBook) {
				if (Urls.MandatoryLogin == ConfigConstant.MandatoryLogin) {
					InitUtil util = new InitUtil(activity);
					util.passToMainActivity();
				} else {
					loadIndexFragment("rtl");
				}
			} else {
				From_Type = From_Type_Normal;
				RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_footer);
				RadioButton msgbtn = (RadioButton) radioGroup
						.findViewById(R.id.msg_footer);
				msgbtn.setChecked(true);
			}
		} else if (showType == 2) {
			// 跳转至工作界面
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_footer);
			RadioButton rb1 = (RadioButton) radioGroup
					.findViewById(R.id.index_footer);
			rb1.setChecked(true);
		}
		// Reset even when showType was set by another screen, so an intent without the extra does
		// not repeat the previous jump.
		showType = 0;
	}

	@Override
	protected void onCreate(Bundle saveBundle) {
		super.onCreate(saveBundle);

		// Marks a fresh creation for the one-time help overlay in onWindowFocusChanged.
		isCreate = true;
		// 尝试连接xmpp
		XMPPManager.getInstance().start();
		// WifiProcess is started only when the app runs under that exact package name.
		if (getPackageName().equals("cn.edu.nju.iportal")) {
			startService(new Intent(this, WifiProcess.class));
		}

		setContentView(R.layout.activity_main);

		linear_main_view = (LinearLayout) findViewById(R.id.linear_main);

		footerView = (FooterView) findViewById(R.id.footerview);
		footerView.setFooterOnSelectedListerner(listener);
		// 配置底部文字的皮肤
		index_footer = (RadioButton) footerView.findViewById(R.id.index_footer);
		// Each footer button is passed to dynamicAddSkinEnableView twice, once with its top
		// drawable and once with the shared text colour, so the skin system can restyle it.
		dynamicAddSkinEnableView(index_footer, "drawableTop",
				R.drawable.home_footer_select);
		dynamicAddSkinEnableView(index_footer, "textColor",
				R.color.textcolor_footer);

		news_footer = (RadioButton) footerView.findViewById(R.id.news_footer);
		dynamicAddSkinEnableView(news_footer, "drawableTop",
				R.drawable.news_footer_select);
		dynamicAddSkinEnableView(news_footer, "textColor",
				R.color.textcolor_footer);
		msg_footer = (RadioButton) footerView.findViewById(R.id.msg_footer);
		dynamicAddSkinEnableView(msg_footer, "drawableTop",
				R.drawable.msg_footer_select);
		dynamicAddSkinEnableView(msg_footer, "textColor",
				R.color.textcolor_footer);
		activity_footer = (RadioButton) footerView
				.findViewById(R.id.activity_footer);
		dynamicAddSkinEnableView(activity_footer, "drawableTop",
				R.drawable.activity_footer_select);
		dynamicAddSkinEnableView(activity_footer, "textColor",
				R.color.textcolor_footer);
		app_footer = (RadioButton) footerView.findViewById(R.id.app_footer);
		dynamicAddSkinEnableView(app_footer, "drawableTop",
				R.drawable.app_footer_select);
		dynamicAddSkinEnableView(app_footer, "textColor",
				R.color.textcolor_footer);
		shop_footer = (RadioButton) footerView.findViewById(R.id.shop_footer);
		dynamicAddSkinEnableView(shop_footer, "drawableTop",
				R.drawable.shop_footer_select);
		dynamicAddSkinEnableView(shop_footer, "textColor",
				R.color.textcolor_footer);
		ViewUtil.setFooterViewHeight(footerView);

		// Computed before choosing the first tab because the tab logic and the message-tab click
		// listener below read it.
		isLogin = SeuMobileUtil.getCurrentUser() != null;

		// Only the exact string "1" is handled here; any other value falls through to the default
		// first page chosen from IndexBarType.
		String show = getIntent().getStringExtra("showType");
		if (show != null && show.equals("1")) {
			if (Urls.NeedMsg == ConfigConstant.NeedMsg_AdressBook) {
				loadIndexFragment("rtl");
			} else {
				From_Type = From_Type_Normal;
				RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_footer);
				RadioButton msgbtn = (RadioButton) radioGroup
						.findViewById(R.id.msg_footer);
				msgbtn.setChecked(true);
			}
		} else {
			// 取配置，设置首页显示
			if (Urls.IndexBarType == ConfigConstant.IndexBarType_NotNeed) {
				// 新闻首页
				loadNewsFragment("rtl");
			} else {
				// 首页
				loadIndexFragment("rtl");
			}
		}

		// Runs on every creation, rewriting the stored Base_Line value.
		initSysData();

		LinearLayout content_main = (LinearLayout) findViewById(R.id.content_main);
		// Tapping the content area leaves edit mode: the AppMainFragment edit when the app tab
		// allows it and editing is on, otherwise the shared index edit flag is cleared.
		content_main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (appFragmentBack && appMainFragment != null
						&& appMainFragment.getAppEdit()) {
					appMainFragment.recoverAppEdit();
				} else if (indexFragmentBack
						&& SeuMobileAppliaction.indexAppEdit) {
					SeuMobileAppliaction.indexAppEdit = false;
				}
			}
		});
		appUpdateView = (ImageView) findViewById(R.id.app_footer_update);
		// The visibility blocks below run in sequence and each only touches its own buttons and
		// cover views; with no index bar the news tab is checked and the message and index tabs
		// are hidden.
		if (Urls.IndexBarType == ConfigConstant.IndexBarType_NotNeed) {
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_footer);
			RadioButton newsbtn = (RadioButton) radioGroup
					.findViewById(R.id.news_footer);
			RadioButton msgbtn = (RadioButton) radioGroup
					.findViewById(R.id.msg_footer);
			RadioButton indexbtn = (RadioButton) radioGroup
					.findViewById(R.id.index_footer);
			newsbtn.setChecked(true);
			msgbtn.setVisibility(View.GONE);
			indexbtn.setVisibility(View.GONE);
			findViewById(R.id.news_footer_cover).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.msg_footer_cover))
					.setVisibility(View.GONE);

		} else if (Urls.IndexBarType == ConfigConstant.IndexBarType_NotNeedNews) {
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_footer);
			RadioButton newsbtn = (RadioButton) radioGroup
					.findViewById(R.id.news_footer);
			newsbtn.setVisibility(View.GONE);
			findViewById(R.id.news_footer_cover).setVisibility(View.GONE);
		}
		// For ClientType_gench the activity and shop tabs are shown and the message tab hidden,
		// each together with its cover view.
		if (Urls.TargetType == ConfigConstant.ClientType_gench) {
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_footer);
			RadioButton activitybtn = (RadioButton) radioGroup
					.findViewById(R.id.activity_footer);
			RadioButton shopbtn = (RadioButton) radioGroup
					.findViewById(R.id.shop_footer);
			RadioButton msgbtn = (RadioButton) radioGroup
					.findViewById(R.id.msg_footer);
			View activitycover = findViewById(R.id.activity_cover);
			View shopcover = findViewById(R.id.shop_cover);
			View msgcover = findViewById(R.id.msg_footer_cover);
			activitybtn.setVisibility(View.VISIBLE);
			shopbtn.setVisibility(View.VISIBLE);
			msgbtn.setVisibility(View.GONE);
			activitycover.setVisibility(View.VISIBLE);
			shopcover.setVisibility(View.VISIBLE);
			msgcover.setVisibility(View.GONE);
		}
		if (Urls.TargetType == ConfigConstant.ClientType_wtc) {
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_footer);
			RadioButton msgbtn = (RadioButton) radioGroup
					.findViewById(R.id.msg_footer);
			RadioButton appbtn = (RadioButton) radioGroup
					.findViewById(R.id.app_footer);
			View msgcover = findViewById(R.id.msg_footer_cover);

			msgbtn.setVisibility(View.GONE);
			appbtn.setVisibility(View.GONE);
			msgcover.setVisibility(View.GONE);
		}
		// When contacts are not needed the message tab is hidden whatever the earlier blocks did.
		if (Urls.NeedContact == ConfigConstant.NeedContact_NotNeed) {
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_footer);
			RadioButton msgbtn = (RadioButton) radioGroup
					.findViewById(R.id.msg_footer);
			msgbtn.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.msg_footer_cover))
					.setVisibility(View.GONE);
		}
		// Runs after isLogin is set, because queryNewAppsOncreate returns early for a logged-out
		// user.
		queryNewAppsOncreate();
		checkMiui();

		// This listener fires on every tap of the message tab, even when it is already selected;
		// if a logged-in user's MsgMainFragment shows anything other than ConversationFragment, a
		// ReloadConvFragmentEvent is posted to bring the conversation list back.
		RadioButton msgbtn = (RadioButton) footerView
				.findViewById(R.id.msg_footer);
		msgbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isLogin && currentFragment instanceof MsgMainFragment) {
					final MsgMainFragment msgf = (MsgMainFragment) currentFragment;
					SherlockFragment sf = msgf.getCurrentFragment();
					if (!(sf instanceof ConversationFragment)) {
						BusProvider.getInstance().post(
								new ReloadConvFragmentEvent());
					}
				}
			}
		});

	}

	/**
	 * Shows one-time hints about keeping background delivery alive. The IS_UPDATE flag gates a
	 * hint for one manufacturer and is saved as true right after the check; the MIUI_TIP flag
	 * gates a hint picked by a system property or by another manufacturer and is likewise saved,
	 * so each hint appears at most once per install.
	 */
	private void checkMiui() {
		boolean isUpdate = PreferenceUtil.getInstance(this)
				.queryPersistUpdateBoolean("IS_UPDATE");
		if (isUpdate == false) {
			String manufacturer = Build.MANUFACTURER;

			if (manufacturer.equalsIgnoreCase("NuBia")) {
				showDialog("为了能够接收推送消息，请到设置→通知中心→应用管理→允许应用通知；长按home键，锁定该应用；在手机管理里添加自启动；在智能省电模式中将其加入白名单");
			}
		}
		PreferenceUtil.getInstance(this)
				.savePersistUpdate("IS_UPDATE", true);

		boolean checkMiui = PreferenceUtil.getInstance(this)
				.queryPersistSysBoolean("MIUI_TIP");
		if (checkMiui == false) {
			// 是否是MIUI系统
			String miui = SeuMobileUtil.getSystemProperty("ro.miui.ui.version.name");
			Log.e("checkMiui", miui);
			if (miui != null && miui.length() > 0) {
				showDialog("请到安全中心→授权管理→自启动管理中，设置\"" + getResources().getString(R.string.app_name) + "\"APP开机启动");
			} else if (Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
				showDialog("请到设置→常规→安全→纯净后台→添加程序中，设置\"" + getResources().getString(R.string.app_name) + "\"APP开机启动");
			}
			PreferenceUtil.getInstance(this).savePersistSys("MIUI_TIP", true);
		}
	}

	/**
	 * Alert whose confirm action calls SeuMobileUtil.startSecurity with the application context.
	 */
	private void showDialog(String title) {
		AlertDialogUtil.alert(activity, new AlertDialogConfirmListener() {

			@Override
			public void onConfirm() {
				SeuMobileUtil.startSecurity(MainActivity.this
						.getApplicationContext());
			}
		}, title);
	}

	/**
	 * In address-book messaging mode the footer badge is forced to 0; otherwise it shows the local
	 * conversation count from ChatOperationUtil.
	 */
	public void filterMsg() {
		if (Urls.NeedMsg == ConfigConstant.NeedMsg_AdressBook) {
			footerView.setBadgeViewText(0L);
		} else {
			long count = ChatOperationUtil
					.localQueryConvCount(getApplicationContext());
			footerView.setBadgeViewText(count);
		}
	}

	/**
	 * 加载新闻首页
	 */
	public void loadNewsFragment(String ani) {
		// For ClientType_shtvu the news tab shows ContactFragment; otherwise a fresh NewsFragment
		// is created with needQueryOnNet set before it is attached.
		setMarginTop(0);
		if (Urls.TargetType == ConfigConstant.ClientType_shtvu) {
			contactFragment = ContactFragment.newInstance();
			switchFragment(contactFragment);
		} else {
			newsFragment = NewsFragment.newInstance();
			newsFragment.needQueryOnNet = true;
			switchFragment(newsFragment);
		}
	}

	/**
	 * 加载自定义首页
	 */
	public void loadIndexFragment(String ani) {
		// IndexCardType selects the card or no-card index page; either way indexFragmentBack
		// becomes true so the back key and content tap can leave index edit mode.
		setMarginTop(0);
		if (Urls.IndexCardType == ConfigConstant.IndexCardType_NotNeed) {
			indexNoCardFragment = IndexNoCardFragment.newInstance();
			switchFragment(indexNoCardFragment);
		} else {
			indexFragment = IndexFragment.newInstance();
			switchFragment(indexFragment);
		}
		indexFragmentBack = true;
	}

	/**
	 * 加载消息Fragment-->加载MsgMainFragment
	 */
	public void loadMsgFragment(String ani) {
		// ShtvuMsgFrament is used for ClientType_shtvu, ClientType_suda or when sending messages
		// is off; otherwise NeedMsg picks MsgMainFragment or ContactFragment.
		setMarginTop(0);

		if (Urls.TargetType == ConfigConstant.ClientType_shtvu || Urls.TargetType == ConfigConstant.ClientType_suda
				|| Urls.SendMsg == ConfigConstant.SendMsg_NotNeed) {
			shtvuMsgFrament = ShtvuMsgFrament.newInstance();
			switchFragment(shtvuMsgFrament);
		} else {
			if (Urls.NeedMsg == ConfigConstant.NeedMsg_ContcatsMan) {
				msgFragment = MsgMainFragment.newInstance();
				switchFragment(msgFragment);
			} else {
				contactFragment = ContactFragment.newInstance();
				switchFragment(contactFragment);
			}
		}
	}

	/**
	 * 加载活动首页
	 */
	public void loadActivityFragment(String ani) {
		// Activity and shop pages shift the main view up by 48 dp through setMarginTop, while
		// every other tab resets the shift to 0.
		setMarginTop(48);

		activityFragment = ActivityFragment.newInstance();
		switchFragment(activityFragment);

	}

	/**
	 * 加载商城
	 */
	public void loadShopFragment(String ani) {
		setMarginTop(48);
		shopFragment = ShopFragment.newInstance();
		switchFragment(shopFragment);
	}

	/**
	 * 加载应用Fragment-->AppMainFragment
	 */
	public void loadAppFragment(String ani) {
		// Tests run in order and the first match wins, so ClientType_shtvu and ClientType_Inner46,
		// which appear in both the first and second tests, always get AppShtvuFragment. Only the
		// AppListFragment branch leaves appFragmentBack false, so the back key never tries to
		// cancel an edit there.
		setMarginTop(0);
		if (Urls.AppStyle == ConfigConstant.AppStyle_shtvu || Urls.TargetType == ConfigConstant.ClientType_shtvu || Urls.TargetType == ConfigConstant.ClientType_zju
				|| Urls.TargetType == ConfigConstant.ClientType_Inner46) {
			appShtvuFragment = AppShtvuFragment.newInstance();
			switchFragment(appShtvuFragment);
			appFragmentBack = true;
		} else if (Urls.AppStyle == ConfigConstant.AppStyle_gench || Urls.TargetType == ConfigConstant.ClientType_gench
				|| Urls.TargetType == ConfigConstant.ClientType_hfuu || Urls.TargetType == ConfigConstant.ClientType_lvu
				|| Urls.TargetType == ConfigConstant.ClientType_Inner46 || Urls.TargetType == ConfigConstant.ClientType_shtvu
				|| Urls.TargetType == ConfigConstant.ClientType_qzct) {
			appGenFragment = AppGenFragment.newInstance();
			switchFragment(appGenFragment);
			appFragmentBack = true;
		} else if(Urls.AppStyle == ConfigConstant.AppStyle_seu || Urls.AppItemHasDelete == ConfigConstant.AppItemHasDelete_Need) {
			appListFragment = AppListFragment.newInstance();
			switchFragment(appListFragment);
			appFragmentBack = false;
		} else {
			appMainFragment = AppMainFragment.newInstance();
			switchFragment(appMainFragment);

			appFragmentBack = true;
		}
	}

	/**
	 * 切换Fragment
	 * 
	 * @param to
	 */
	public void switchFragment(SherlockFragment to) {
		// Replaces the container only when the target differs by identity from currentFragment;
		// because the load methods always pass a new instance, reselecting a tab rebuilds its
		// fragment.
		if (currentFragment != to) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			ft.replace(R.id.content_main, to);
			// commitAllowingStateLoss lets the replace happen even after the state has been saved,
			// for example from onActivityResult or bus callbacks, at the cost that this change may
			// not survive a state restore.
			ft.commitAllowingStateLoss();

			currentFragment = to;

		}
	}

	/*
	 * 监听器，带参数
	 */
	private FooterView.FooterOnSelectedListerner listener = new FooterView.FooterOnSelectedListerner() {
		public void onNavSelected(int itemId) {

			loadFragment(itemId);
		}
	};

	/**
	 * 底部导航切换
	 */
	private void loadFragment(int itemId) {
		// Stored first so that, if a login screen is launched below, onActivityResult can re-check
		// this tab afterwards.
		radioBtnItemId = itemId;
		switch (itemId) {
		case R.id.news_footer:
			// For ClientType_shtvu the news tab needs a logged-in user; otherwise
			// SeuMobileUtil.startLoginActivityForResult launches the login flow and no fragment
			// changes.
			if (Urls.TargetType == ConfigConstant.ClientType_shtvu) {
				if (isLogin) {
					loadNewsFragment("rtl");
				} else {
					SeuMobileUtil.startLoginActivityForResult(this);
				}
			} else {
				loadNewsFragment("rtl");
			}
			break;
		case R.id.index_footer:
			// With no user, ClientType_just and the stored app_helper_page flag true, the help
			// overlay is added before the index page loads.
			User u = SeuMobileUtil.getCurrentUser();
			if (u == null) {
				boolean helpPageShown = PreferenceUtil.getInstance(activity)
						.queryPersistSysBoolean("app_helper_page");
				if (Urls.TargetType == ConfigConstant.ClientType_just && helpPageShown) {
					SeuUtil.addJustHelpPage(activity,
							R.layout.popwindow_just_homepager_helper);
				}
			}
			loadIndexFragment("rtl");
			break;
		case R.id.msg_footer:
			// The message tab always needs a logged-in user; a logged-out tap launches the login
			// flow instead.
			if (isLogin) {
				loadMsgFragment("rtl");
			} else {
				SeuMobileUtil.startLoginActivityForResult(this);
			}
			break;
		case R.id.activity_footer:
			loadActivityFragment("rt1");
			break;
		case R.id.app_footer:
			loadAppFragment("rtl");
			break;
		case R.id.shop_footer:
			loadShopFragment("rt1");
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared first; only the non-OK branch for request 3002 restores it, when an app fragment
		// is still the current one.
		appFragmentBack = false;
		if (resultCode == RESULT_OK) {
			// On request 3002 with RESULT_OK the tab in radioBtnItemId is re-checked and the
			// message or contact page rebuilt, but only if a user is now present; without one the
			// method returns before super.onActivityResult runs.
			if (requestCode == 3002) {
				User u = SeuMobileUtil.getCurrentUser();
				if (u == null) {
					return;
				}

				RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_footer);
				RadioButton checkbtn = (RadioButton) radioGroup
						.findViewById(radioBtnItemId);
				checkbtn.setChecked(true);
				setMarginTop(0);

				// For these settings the message tab gets a new ShtvuMsgFrament and any other tab
				// a new ContactFragment; currentFragment is set to the old instance and then
				// differs from the new one, so switchFragment replaces it.
				if (Urls.TargetType == ConfigConstant.ClientType_shtvu || Urls.TargetType == ConfigConstant.ClientType_Inner49
						|| Urls.SendMsg == ConfigConstant.SendMsg_NotNeed) {
					if (radioBtnItemId == R.id.msg_footer) {
						currentFragment = shtvuMsgFrament;

						shtvuMsgFrament = ShtvuMsgFrament
								.newInstance();
						switchFragment(shtvuMsgFrament);
					} else {
						currentFragment = contactFragment;

						contactFragment = ContactFragment
								.newInstance();
						switchFragment(contactFragment);
					}
				} else {
					// Otherwise NeedMsg decides between a new MsgMainFragment and a new
					// ContactFragment, whichever tab was tapped.
					if (Urls.NeedMsg == ConfigConstant.NeedMsg_ContcatsMan) {
						currentFragment = msgFragment;
						msgFragment = MsgMainFragment
								.newInstance();

						switchFragment(msgFragment);
					} else {
						currentFragment = contactFragment;
						contactFragment = ContactFragment
								.newInstance();
						switchFragment(contactFragment);
					}

				}
			} else if (requestCode == 3045) {
				// Opens DialogPersonActivity with the target id from Address("b", "0") and a fixed
				// display name.
				Intent intent = new Intent(this, DialogPersonActivity.class);
				Address addr = new Address("b", "0");
				intent.putExtra("targetId", addr.toString());
				intent.putExtra("targetName", "系统信息");
				startActivity(intent);
			} else if (requestCode == 5004) {
				// Request 5004 with RESULT_OK reloads the index page.
				loadIndexFragment("rtl");
			}
		} else {
			// When request 3002 ends without RESULT_OK, the button matching the fragment still on
			// screen is re-checked, undoing the tab selection that triggered the request; app
			// variants also restore appFragmentBack. Fragments not listed leave the buttons as
			// they are, and with no fragment at all the index tab is checked.
			if (requestCode == 3002) {
				// 如果首页现在显示的是应用页
				RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_footer);
				if (currentFragment != null) {
					if (currentFragment instanceof NewsFragment) {
						RadioButton checkbtn = (RadioButton) radioGroup
								.findViewById(R.id.news_footer);
						checkbtn.setChecked(true);
					} else if (currentFragment instanceof AppMainFragment) {
						RadioButton checkbtn = (RadioButton) radioGroup
								.findViewById(R.id.app_footer);
						checkbtn.setChecked(true);
						appFragmentBack = true;
					} else if (currentFragment instanceof AppListFragment) {
						RadioButton checkbtn = (RadioButton) radioGroup
								.findViewById(R.id.app_footer);
						checkbtn.setChecked(true);
						appFragmentBack = true;
					} else if (currentFragment instanceof AppGenFragment) {
						RadioButton checkbtn = (RadioButton) radioGroup
								.findViewById(R.id.app_footer);
						checkbtn.setChecked(true);
						appFragmentBack = true;
					} else if (currentFragment instanceof AppShtvuFragment) {
						RadioButton checkbtn = (RadioButton) radioGroup
								.findViewById(R.id.app_footer);
						checkbtn.setChecked(true);
						appFragmentBack = true;
					} else if (currentFragment instanceof IndexFragment) {
						RadioButton checkbtn = (RadioButton) radioGroup
								.findViewById(R.id.index_footer);
						checkbtn.setChecked(true);
					} else if (currentFragment instanceof IndexNoCardFragment) {
						RadioButton checkbtn = (RadioButton) radioGroup
								.findViewById(R.id.index_footer);
						checkbtn.setChecked(true);
					}
				} else {
					RadioButton checkbtn = (RadioButton) radioGroup
							.findViewById(R.id.index_footer);
					checkbtn.setChecked(true);
				}

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		exitActivity();
	}

	public void exitActivity() {
		finish();
	}

	/**
	 * Finishes the activity only when a fragment reports back with the name "msg", "my" or "app";
	 * other names are ignored.
	 */
	@Subscribe
	public void onFragmentBack(final FragmentBackEvent event) {
		if (event.fragmentName.equals("msg") || event.fragmentName.equals("my")
				|| event.fragmentName.equals("app")) {
			exitActivity();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistered in onPause and registered again in onResume, so the @Subscribe handlers
		// below only receive events while this screen is in the foreground.
		BusProvider.getInstance().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
		// Recomputed because a login or logout may have happened on another screen; filterMsg and
		// queryNewAppsOnresume then use the new value.
		isLogin = SeuMobileUtil.getCurrentUser() != null;
		filterMsg();
		queryNewAppsOnresume();
		// For ClientType_hhu the navigation columns are refetched when the network is up and the
		// last fetch time, written by getNews on success, is not within ten minutes.
		if (Urls.TargetType == ConfigConstant.ClientType_hhu) {
			long lastTime = PreferenceUtil.getInstance(activity)
					.queryCacheUserLong(
							SeuMobileUtil.Navigation_Rss_Column_Time);
			if (NetWorkHelper.isNetworkAvailable(activity)
					&& !DateUtil.isInTenMinutes(lastTime)) {
				// 查询网络获取最新的栏目列表
				getNews();
			}
		}
		// Each resume asks UpdateAppUtil for app updates and refreshes the red dot when the query
		// finishes.
		UpdateAppUtil updateUtil = new UpdateAppUtil(activity);
		updateUtil.setQueryNetListener(new QueryNetListener<UpdateApp>() {
			@Override
			public void queryDone(List<UpdateApp> t) {
				showRedDot(activity);
			}
		});
		updateUtil.query();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// For ClientType_just with a fresh creation and the app_helper_page flag true, the just
		// help overlay is added once, and only when no user is logged in and IndexFragment is
		// showing. Every other focus gain returns when index cards or the index bar are not
		// needed, and otherwise calls SeuUtil.addHelpPage with the app_helper_page key.
		if (hasFocus) {
			boolean helpPageShown = PreferenceUtil.getInstance(activity)
					.queryPersistSysBoolean("app_helper_page");
			if (isCreate && Urls.TargetType == ConfigConstant.ClientType_just && helpPageShown) {
				User u = SeuMobileUtil.getCurrentUser();
				//判断首页显示哪个Fragment
				if (u == null) {
					if (currentFragment instanceof IndexFragment && Urls.TargetType == ConfigConstant.ClientType_just) {
						SeuUtil.addJustHelpPage(this,
								R.layout.popwindow_just_homepager_helper);
						isCreate = false;
					}
				}
			} else {
				Log.e("yang", "yang index");
				if (Urls.IndexCardType == ConfigConstant.IndexCardType_NotNeed) {//0是无卡片，1是有卡片
					return;
				} else if (Urls.IndexBarType == ConfigConstant.IndexBarType_NotNeed) {
					return;
				}
				SeuUtil.addHelpPage(this, R.layout.popwindow_homepage_helper,
						"app_helper_page");
			}
		}

	}

	/**
	 * Otto picks the handler by parameter type, so these same-named methods each receive a
	 * different event; all of them run filterMsg on the UI thread, whichever thread posted the
	 * event.
	 */
	@Subscribe
	public void onReciveChat(final ReceiveChatMsgEvent event) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				filterMsg();
			}
		});

	}

	@Subscribe
	public void onReciveChat(final RefreshMainActivityEvent event) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				filterMsg();
			}
		});
	}

	@Subscribe
	public void onReciveChat(final HttpQueryConvsEvent event) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				filterMsg();
			}
		});
	}

	/**
	 * Builds a temporary NavigationRss with sort -1 from the widget's ids, which must be numeric
	 * for Long.parseLong, and also puts it on this activity's own intent under tempRss.
	 * ClientType_shtvu opens NewsActivity with it; other types check the news tab on the UI
	 * thread.
	 */
	@Subscribe
	public void onReciveChat(final WidgetGetNewsEvent event) {
		String siteId = event.siteId;
		String columnId = event.columnId;
		String columnName = event.columnName;

		NavigationRss rss = new NavigationRss();
		rss.setSort(-1);
		rss.setColumnId(Long.parseLong(columnId));
		rss.setName(columnName);
		rss.setSiteId(Long.parseLong(siteId));
		getIntent().putExtra("tempRss", rss);
		if (Urls.TargetType == ConfigConstant.ClientType_shtvu) {
			Intent intent = new Intent(this, NewsActivity.class);
			intent.putExtra("tempRss", rss);
			startActivity(intent);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_footer);
					RadioButton newsbtn = (RadioButton) radioGroup
							.findViewById(R.id.news_footer);
					newsbtn.setChecked(true);
				}
			});
		}
	}

	/**
	 * Switches to the app tab by checking its footer button on the UI thread.
	 */
	@Subscribe
	public void onReciveChat(final CollectAppEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_footer);
				RadioButton appbtn = (RadioButton) radioGroup
						.findViewById(R.id.app_footer);
				appbtn.setChecked(true);
			}
		});
	}
	/**
	 * Only an event message of exactly "ok" triggers a new update query, which then refreshes the
	 * red dot.
	 */
	@Subscribe
	public void onAppUpdateComplete(final AppUpdateEvent event) {
		if(event.msg.equals("ok")){
			UpdateAppUtil updateUtil = new UpdateAppUtil(activity);
			updateUtil.setQueryNetListener(new QueryNetListener<UpdateApp>() {
				@Override
				public void queryDone(List<UpdateApp> t) {
					showRedDot(activity);
				}
			});
			updateUtil.query();
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses are handled in priority order: an active AppMainFragment edit, then the
		// AppGenFragment or AppShtvuFragment edit (both read the shared genAppEdit flag), then the
		// index edit; only when none applies does the double-press exit run. Every back press is
		// consumed here.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (appFragmentBack && appMainFragment != null
					&& appMainFragment.getAppEdit()) {
				appMainFragment.recoverAppEdit();
				return true;
			} else if (appFragmentBack && appGenFragment != null
					&& SeuMobileAppliaction.genAppEdit) {
				appGenFragment.recoverAppEdit();
				return true;
			} else if (appFragmentBack && appShtvuFragment != null
					&& SeuMobileAppliaction.genAppEdit) {
				appShtvuFragment.recoverAppEdit();
				return true;
			} else if (indexFragmentBack && SeuMobileAppliaction.indexAppEdit) {
				SeuMobileAppliaction.indexAppEdit = false;
				// The no-card index page wins whenever it has ever been created; otherwise the
				// card page has its delete-image state restored.
				if (indexNoCardFragment != null) {
					indexNoCardFragment.setDelImageState();
				} else {
					indexFragment.setDelImageState();
				}
				return true;
			} else {
				// Example: a press at t = 10000 ms shows the hint and stores exitTime; a press at
				// 11500 ms (1500 ≤ 2000) exits, while one at 12500 ms shows the hint again and
				// restarts the window.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					toast("再按一次退出程序");
					exitTime = System.currentTimeMillis();
				} else {
					// Stopping PersistentService, optionally setting the launcher badge to the
					// unread count, then finish and System.exit(0) end the whole process rather
					// than only this screen.
					stopService(new Intent(this, PersistentService.class));

					if (Urls.AppBadge == 1) {
						// 未读消息数
						int count = (int) ChatOperationUtil
								.localQueryConvCount(getApplicationContext());
						SeuMobileUtil.setBadge(activity, count, "查看详情");
						Log.e("yang", "执行顺序1");
					}

					finish();
					System.exit(0);
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// isLogin is static and read by tab logic, so it is carried through a state save and
		// restore alongside the default state.
		outState.putBoolean("isLogin", isLogin);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		isLogin = savedInstanceState.getBoolean("isLogin");
	}

	/**
	 * Writes the fixed value 25.2 under Base_Line on every creation.
	 */
	private void initSysData() {
		PreferenceUtil.getInstance(this).savePersistSys(
				"Base_Line", "25.2");
	}

	/**
	 * 上次检查时间不在今天时查询新应用
	 */
	private void queryNewAppsOnresume() {
		if (Urls.NewAppType == ConfigConstant.NewAppType_NotNeed)
			return;
		long checkedTime = PreferenceUtil.getInstance(getApplicationContext())
				.queryCacheSysLong("QUERY_CHECKED_TIME");
		if (isLogin && !DateUtil.isInOneDay(checkedTime, System.currentTimeMillis())) {
			long time = PreferenceUtil.getInstance(getApplicationContext())
					.queryPersistSysLong("NEW_APPS_TIME");
			queryNewAppsFromNet(this, time);
		}
	}

	/**
	 * Unlike the resume path, this runs on every creation for a logged-in user with no one-day
	 * check.
	 */
	private void queryNewAppsOncreate() {
		if (Urls.NewAppType == ConfigConstant.NewAppType_NotNeed || !isLogin)
			return;
		long time = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistSysLong("NEW_APPS_TIME");
		queryNewAppsFromNet(this, time);
	}

	/**
	 * Static so other screens holding a SudyActivity can call it. Sends fromTime and clientType
	 * through a login-requiring POST; lastPubTime from the reply becomes the next fromTime, and
	 * new app ids and names are appended to the comma lists that deleteNewApp, showDialog and
	 * showRedDot read.
	 */
	public static void queryNewAppsFromNet(final SudyActivity context,
			long timeStamp) {
		if (Urls.NewAppType == ConfigConstant.NewAppType_NotNeed)
			return;
		RequestParams params = new RequestParams();
		params.put("fromTime", timeStamp);
		params.put("clientType", "android");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(context, Urls.Query_New_Apps, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// Saved before parsing, so any successful HTTP reply counts as a check
						// even when result is not "1" or the JSON is malformed, and
						// queryNewAppsOnresume will wait until the next day.
						PreferenceUtil.getInstance(context).saveCacheSys(
								"QUERY_CHECKED_TIME",
								System.currentTimeMillis());
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {

									JSONObject object = response
											.getJSONObject("data");
									long time = object.getLong("lastPubTime");
									JSONArray array = object
											.getJSONArray("apps");

									String ids = PreferenceUtil.getInstance(
											context).queryPersistSysString(
											"NEW_APPS_IDS");
									String names = PreferenceUtil.getInstance(
											context).queryPersistSysString(
											"NEW_APPS_NAMES");
									// Example: stored ids "" with apps 7 and 9 becomes ",7,9" and
									// the leading comma is then cut to "7,9"; stored "3" becomes
									// "3,7,9".
									for (int i = 0; i < array.length(); i++) {
										JSONObject app = array.getJSONObject(i);
										ids += ("," + app.getString("appId"));
										names += ("," + app
												.getString("appName"));
									}
									if (ids.startsWith(","))
										ids = ids.substring(1, ids.length());
									if (names.startsWith(","))
										names = names.substring(1,
												names.length());
									PreferenceUtil.getInstance(context)
											.savePersistSys(
													"NEW_APPS_NAMES",
													names);
									PreferenceUtil.getInstance(context)
											.savePersistSys(
													"NEW_APPS_TIME",
													time);
									PreferenceUtil.getInstance(context)
											.savePersistSys(
													"NEW_APPS_IDS",
													ids);
									// The dialog lists every stored name, not only those from this
									// reply, because names holds the accumulated list.
									if (names.length() > 0)
										showDialog(context, names);
									showRedDot(context);
								} else {

									// Here toString() is the response handler's own string, used
									// as the log tag.
									SeuLogUtil
											.error(toString(),
													response.getString("reason"));
								}
							} catch (JSONException e) {

								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Removes one id from the stored comma list. Wrapping the list in commas lets a whole id be
	 * matched: "3,7,9" with id 7 becomes ",3,7,9,", then ",3,9,", then "3,9"; removing 3 from "3"
	 * ends as the empty string.
	 */
	public static void deleteNewApp(Context context, long newAppId) {
		if (Urls.NewAppType == ConfigConstant.NewAppType_NotNeed)
			return;
		String ids = PreferenceUtil.getInstance(context).queryPersistSysString(
				"NEW_APPS_IDS");
		if (ids.length() > 0)
			ids = "," + ids + ",";
		ids = ids.replaceAll("," + newAppId + ",", ",");
		if (ids.startsWith(","))
			ids = ids.substring(1, ids.length());
		if (ids.endsWith(","))
			ids = ids.substring(0, ids.length() - 1);
		PreferenceUtil.getInstance(context).savePersistSys(
				"NEW_APPS_IDS", ids);
	}

	/**
	 * Fewer than four names are shown in full; with four or more only the first three are named
	 * with the total, e.g. "A,B,C,D,E" gives 有A,B,C等5个新应用发布啦，. Confirming opens AppAddActivity.
	 */
	private static void showDialog(final SudyActivity context, String names) {
		if (Urls.NewAppType == ConfigConstant.NewAppType_NotNeed)
			return;
		String[] nameArr = names.split(",");
		// An empty array only occurs when the list holds nothing but commas, since split drops
		// trailing empty strings.
		if (nameArr.length == 0)
			return;
		String nameStr = "";
		if (nameArr.length < 4) {
			nameStr = names + "发布啦，";
		} else {
			String subNames = "";
			for (int i = 0; i < nameArr.length; i++) {
				if (i < 3)
					subNames += (nameArr[i] + ",");
			}
			if (subNames.endsWith(","))
				subNames = subNames.substring(0, subNames.length() - 1);
			nameStr = "有" + subNames + "等" + nameArr.length + "个新应用发布啦，";
		}
		AlertDialogUtil.confirm(context, new AlertDialogConfirmListener() {
			@Override
			public void onConfirm() {
				Intent intent = new Intent(context, AppAddActivity.class);
				context.startActivity(intent);
			}
		}, new String[] { nameStr + "快来看看吧！", "", "查看详情" });
	}

	/**
	 * Shows the dot when update rows or stored new-app names exist, the client type is not
	 * ClientType_gench and AppStyle is AppStyle_seu; it hides the dot only when neither data
	 * exists. Any exception from the database or the view is logged and the dot is left as it was.
	 */
	private static void showRedDot(Context context) {
		try {
			Dao<UpdateApp, Long> updateAppDao = DBHelper.getInstance(context)
					.getUpdateAppDao();
			List<UpdateApp> updateApps = updateAppDao.queryForAll();
			String names = PreferenceUtil.getInstance(context)
					.queryPersistSysString("NEW_APPS_NAMES");
			if ((updateApps.size() > 0 || names.length() > 0)
					&& Urls.TargetType != ConfigConstant.ClientType_gench) {
				if (Urls.AppStyle == ConfigConstant.AppStyle_seu) {
					appUpdateView.setVisibility(View.VISIBLE);
				}
			} else {
				appUpdateView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Uses fresh full-size layout params with a negative top margin converted by
	 * UICommonUtil.dp2px, pulling linear_main upward; if dp2px gives 96 for 48, the top margin
	 * becomes -96, and 0 removes the shift.
	 */
	private void setMarginTop(int top) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		int mar_top = UICommonUtil.dp2px(this, top);
		lp.setMargins(0, -mar_top, 0, 0);
		linear_main_view.setLayoutParams(lp);
	}

	/**
	 * Fetches the navigation columns: the personal URL when logged in, otherwise the system URL.
	 * On a result of "1" the columns are written by MyInsertDBTask, and an update flag of "1" also
	 * triggers updateDataFromNet.
	 */
	private void getNews() {
		String url = Urls.GetSysNavigationRss_URL;
		if (isLogin) {
			url = Urls.GetNavigationRss_URL;
		}
		RequestParams params = new RequestParams();
		params.setNeedLogin(isLogin);
		SeuHttpClient.getClient().get(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// Written before parsing so the ten-minute check in onResume counts this
						// fetch even when the reply is rejected.
						PreferenceUtil.getInstance(activity).saveCacheUser(
								SeuMobileUtil.Navigation_Rss_Column_Time,
								System.currentTimeMillis());
						if (response != null) {
							try {

								if (response.getString("result").equals("1")) {
									JSONObject jsonData = response
											.getJSONObject("data");
									String ifSysUpdate = jsonData
											.getString("update");
									List<NavigationRss> rsss = new ArrayList<NavigationRss>();

									JSONArray data = jsonData
											.getJSONArray("subs");
									for (int i = 0; i < data.length(); i++) {
										NavigationRss c = new NavigationRss();

										JSONObject object = data
												.getJSONObject(i);
										// Null or empty entries in subs are skipped rather than
										// stored as blank rows.
										if (object == null
												|| object.length() == 0) {
											continue;
										} else {
											c.setId(object.getLong("id"));
											c.setName(object
													.getString("columnName"));

											c.setQueryType(Integer
													.parseInt(object.getString(
															"type")
															.toString()));
											c.setColumnId(object
													.getLong("columnId"));
											c.setSiteId(object.getLong("siteId"));
											c.setSort(Integer.parseInt(object
													.getString("sort")
													.toString()));
											if (object.has("linkUrl")) {
												c.setLinkUrl(object
														.getString("linkUrl"));
											}
											rsss.add(c);
										}
									}
									// Both this task and MyUpdateDBTask clear the NavigationRss
									// table before inserting, so the rows of whichever one runs
									// last are what remain.
									new MainActivity.MyInsertDBTask()
											.execute(rsss);
									if (ifSysUpdate.equals("1")) {
										updateDataFromNet();
									}
								} else {

									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {

								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Clears and refills the NavigationRss table in the background, then on the UI thread picks
	 * the first column to prefetch.
	 */
	class MyInsertDBTask extends
			AsyncTask<Object, Integer, List<NavigationRss>> {

		@Override
		protected List<NavigationRss> doInBackground(Object... params) {
			List<NavigationRss> navv = (List<NavigationRss>) params[0];
			try {
				// Clearing first makes the table mirror the latest reply exactly, with no stale
				// columns left behind.
				TableUtils.clearTable(getHelper().getConnectionSource(),
						NavigationRss.class);
				navRssDao = getHelper().getNavRssDao();
				insertDB(navv);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// Returns the input list even when the write failed, because the exception is only
			// logged.
			return navv;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final List<NavigationRss> result) {
			// Columns with queryType "1" come first in storage order, then the rest sorted by
			// sort; rows with id 0 are the placeholders written by getArticleDataFromNet and are
			// left out.
			List<NavigationRss> rsss = new ArrayList<NavigationRss>();
			try {
				navRssDao = getHelper().getNavRssDao();
				QueryBuilder<NavigationRss, Long> builder1 = navRssDao
						.queryBuilder();
				rsss = builder1.where().eq("queryType", "1").and()
						.ne("id", 0).query();

				QueryBuilder<NavigationRss, Long> builder2 = navRssDao
						.queryBuilder();
				builder2.orderBy("sort", true);
				List<NavigationRss> rss2 = builder2.where()
						.ne("queryType", "1").and().ne("id", 0)
						.query();
				rsss.addAll(rss2);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// Only the first column of that ordering is prefetched, starting from rowId 0.
			if (rsss != null && rsss.size() > 0)
				getArticleDataFromNet(rsss.get(0).getSiteId(), rsss.get(0)
						.getColumnId(), 0);
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs every create inside one ORMLite batch call; a duplicate id makes create throw, which
	 * ends the batch and is logged by the task.
	 */
	private void insertDB(final List<NavigationRss> navv) throws Exception {
		navRssDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (NavigationRss n : navv) {
					navRssDao.create(n);
				}
				return null;
			}

		});

	}

	/**
	 * Fetches the full navigation and subscription lists and hands both to MyUpdateDBTask to
	 * replace the stored NavigationRss and RssOption rows.
	 */
	private void updateDataFromNet() {
		String url = Urls.UpdateSysRssColumns_URL;
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().get(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						if (response != null) {
							try {

								if (response.getString("result").equals("1")) {
									JSONObject jsonData = response
											.getJSONObject("data");
									JSONArray dataNav = jsonData
											.getJSONArray("navigate");
									List<NavigationRss> navv = new ArrayList<NavigationRss>();
									for (int i = 0; i < dataNav.length(); i++) {
										NavigationRss nav = new NavigationRss();

										JSONObject object = dataNav
												.getJSONObject(i);
										if (object == null
												|| object.length() == 0) {
											continue;
										} else {
											nav.setId(object.getLong("id"));
											nav.setName(object.getString("name"));
											nav.setIconUrl(object
													.getString("iconUrl"));
											nav.setQueryType(Integer
													.parseInt(object.getString(
															"type")
															.toString()));
											nav.setColumnId(object.getLong("columnId"));
											nav.setSiteId(object.getLong("siteId"));
											nav.setSort(Integer.parseInt(object
													.getString("sort")
													.toString()));
											if (object.has("linkUrl")) {
												nav.setLinkUrl(object
														.getString("linkUrl"));
											}
											navv.add(nav);
										}
									}

									JSONArray dataopp = jsonData
											.getJSONArray("subs");
									List<RssOption> opp = new ArrayList<RssOption>();
									for (int i = 0; i < dataopp.length(); i++) {
										RssOption op = new RssOption();

										JSONObject object = dataopp
												.getJSONObject(i);
										if (object == null
												|| object.length() == 0) {
											continue;
										} else {
											// The RssOption key joins id and type, e.g. id 12 and
											// type 2 give "12,2", so the same id with different
											// types yields distinct rows.
											op.setId(object.getLong("id") + ","
													+ object.getString("type"));
											op.setColumnName(object
													.getString("name"));
											op.setColumnType(Integer
													.parseInt(object.getString(
															"type")
															.toString()));
											op.setColumnId(object.getLong("columnId"));
											op.setSiteId(object.getLong("siteId"));
											opp.add(op);
										}
									}
									// 插入数据库
									new MainActivity.MyUpdateDBTask().execute(
											navv, opp);
								} else {

									SeuLogUtil.error(getClass().getName(),
											response.getString("reason"));
								}
							} catch (JSONException e) {

								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Clears both tables and writes the two lists in the background; the result is always null and
	 * nothing runs afterwards.
	 */
	class MyUpdateDBTask extends AsyncTask<Object, Integer, String> {
		@Override
		protected String doInBackground(Object... params) {
			List<NavigationRss> navv = (List<NavigationRss>) params[0];
			List<RssOption> opp = (List<RssOption>) params[1];
			try {
				TableUtils.clearTable(getHelper().getConnectionSource(),
						NavigationRss.class);
				navRssDao = getHelper().getNavRssDao();

				TableUtils.clearTable(getHelper().getConnectionSource(),
						RssOption.class);
				rssOptionDao = getHelper().getRssOptionDao();

				updateDB(navv, opp);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Two separate batches: if the NavigationRss batch throws, the RssOption batch never runs and
	 * that table stays empty after the clear.
	 */
	private void updateDB(final List<NavigationRss> navv,
			final List<RssOption> opp) throws Exception {
		navRssDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (NavigationRss n : navv) {
					navRssDao.create(n);
				}
				return null;
			}
		});

		rssOptionDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (RssOption o : opp) {
					rssOptionDao.create(o);
				}
				return null;
			}
		});

	}

	/**
	 * Fetches one page of articles for a column, starting at rowId, with SettingManager.PageSize
	 * as the page size. Stores the top pictures on the matching NavigationRss row and hands the
	 * parsed articles to MyInsertArticleDBTask.
	 */
	private void getArticleDataFromNet(final long siteId, final long columnId,
			final long rowId) {
		RequestParams params = new RequestParams();
		params.put("siteId", siteId + "");
		params.put("columnId", columnId + "");
		params.put("rowId", rowId);
		params.put("pageSize", SettingManager.PageSize + "");
		SeuHttpClient.getClient().post(Urls.ArticlesByColumnId_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// The cache key combines site and column, e.g. site 3 and column 15 give
						// NewsIndexFragment_3_15.
						PreferenceUtil.getInstance(activity).saveCacheUser(
								"NewsIndexFragment_" + siteId + "_" + columnId,
								System.currentTimeMillis());
						if (response != null) {
							try {

								String result = response.getString("result");
								if (result.equals("1")) {
									JSONObject data = response
											.getJSONObject("data");
									JSONArray topArray = data
											.getJSONArray("pics");
									try {
										Dao<NavigationRss, Long> navRssDao = getHelper()
												.getNavRssDao();
										NavigationRss rss = navRssDao
												.queryBuilder()
												.where()
												.eq("siteId", siteId)
												.and()
												.eq("columnId",
														columnId)
												.queryForFirst();
										// When no column row matches, a placeholder with id 0 and
										// an empty name holds the pictures; createOrUpdate
										// overwrites that same id-0 row on later calls, and
										// MyInsertDBTask excludes it from its queries.
										if (rss != null) {
											rss.setTopArticles(topArray
													.toString());
											navRssDao.update(rss);
										} else {
											NavigationRss rss1 = new NavigationRss();
											rss1.setId(0L);
											rss1.setColumnId(columnId);
											rss1.setSiteId(siteId);
											rss1.setTopArticles(topArray
													.toString());
											rss1.setName("");
											navRssDao.createOrUpdate(rss1);
										}
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
									JSONArray articleArray = data
											.getJSONArray("articles");
									List<Article> articles = new ArrayList<Article>();
									for (int i = 0; i < articleArray.length(); i++) {
										Article article = new Article();

										JSONObject object = articleArray
												.getJSONObject(i);
										article.setId(Long.parseLong(object
												.getString("id")));
										article.setArticleUrl(object
												.getString("articleUrl"));
										article.setCommentCount(Integer
												.parseInt(object
														.getString("commentCount")));

										article.setFrom(object.getString("from"));
										article.setIconUrls(object
												.getString("iconUrls"));
										// The title passes through SeuMobileUtil.escapeCharacter
										// before it is stored.
										String titleOld = object
												.getString("title");
										String title = new SeuMobileUtil()
												.escapeCharacter(titleOld);
										article.setTitle(title);

										// The flag is optional; only "1" marks a special topic.
										article.setSpecialTopic(object
												.has("isSpecialTopic")
												&& object
														.getString("isSpecialTopic")
														.equals("1"));
										article.setPublishTimestamp(Long
												.parseLong(object
														.getString("publishTimestamp")));
										article.setColumnId(columnId);
										article.setSiteId(siteId);

										article.setRowId(Long.parseLong(object
												.getString("rowId")));
										// Optional fields fall back to 0 for commentState and
										// isNeedConfirm and to yyyy-MM-dd HH:mm for the date
										// format.
										article.setCommentState(object
												.has("commentState") ? object
												.getInt("commentState")
												: 0);
										article.setCommentNeedConfirm(object
												.has("isNeedConfirm") ? object
												.getInt("isNeedConfirm")
												: 0);
										if (object.has("dateFormat")) {
											article.setDateFormat(object
													.getString("dateFormat"));
										} else {
											article.setDateFormat("yyyy-MM-dd HH:mm");
										}
										// 图片字符串转为数组
										String iconUrlArray = article
												.getIconUrls();
										// iconUrls arrives as a JSON array string; a parse failure
										// is logged and the article is still added, keeping
										// whatever its icon list already held.
										try {
											JSONArray array = new JSONArray(
													iconUrlArray);
											for (int j = 0; j < array.length(); j++) {
												article.getIconUrlList().add(
														array.get(j).toString());
											}
										} catch (JSONException e) {
											e.printStackTrace();
											SeuLogUtil.error(e);
										}
										articles.add(article);
									}
									new MainActivity.MyInsertArticleDBTask()
											.execute(articles);
								} else {

									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {

								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Writes the parsed articles in the background; the result list is returned even when the
	 * write failed.
	 */
	class MyInsertArticleDBTask extends
			AsyncTask<Object, Integer, List<Article>> {
		@Override
		protected List<Article> doInBackground(Object... params) {
			List<Article> articles = (List<Article>) params[0];
			try {
				articleDao = getHelper().getArticleDao();
				insertArticleDB(articles);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return articles;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final List<Article> result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * createOrUpdate matches on the id, so refetching a page replaces existing articles instead of
	 * adding duplicates, all inside one ORMLite batch call.
	 */
	private void insertArticleDB(final List<Article> articles) throws Exception {
		articleDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (Article article : articles) {
					articleDao.createOrUpdate(article);
				}
				return null;
			}
		});
	}

}
