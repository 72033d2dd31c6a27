/*
 * The login screen for the campus portal client. onCreate picks the layout and visible links from
 * Urls.TargetType and reads routing extras. doLogin validates the fields and either posts the
 * credentials through LoginService or, for the ahau client, first brings up the SSL VPN, whose
 * callbacks end in loginRequest. A 200 reply leads to getLoginedUserFromNet, which stores the
 * user, starts XMPP, sends follow-up config requests and routes to the next screen. The
 * userName/password fields and progressDialog are shared between these steps and the asynchronous
 * handlers, and the SSO path logs in from onNewIntent with a stored token.
 */
package com.minonix.iportal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sangfor.ssl.IVpnDelegate;
import com.sangfor.ssl.SFException;
import com.sangfor.ssl.SangforAuth;
import com.sangfor.ssl.common.VpnCommon;
import com.minonix.iportal.app.DefaultAppInstallActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.msg.Cluster;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.AESOperator;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.constant.ConfigConstant;
import com.yiban.sso.sdk.SSO;
import com.yiban.sso.sdk.Token;
import com.yiban.sso.sdk.YiBanUser;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页
 */

public class LoginActivity extends SudyActivity implements IVpnDelegate {

	private EditText userNameView;
	private EditText passwordView;
	private String userName;
	private String password;
	private ImageView login_image;
	private ProgressDialog progressDialog = null;
	/**
	 * Target activity loaded by name from the "toClass" extra. When it is null,
	 * getLoginedUserFromNet routes by installed apps and login mode instead.
	 */
	private Class<?> toClazz = null;
	/**
	 * True when this screen was opened from the gesture lock. It decides both the back routing and
	 * whether a new gesture password is offered after login.
	 */
	private boolean isGestureLock;
	/**
	 * Set when this screen was entered from offline mode. The back button is then hidden, and
	 * exiting or logging in reopens MainActivity with showType 2.
	 */
	private boolean fromOffline;
	/**
	 * Stays 0 until getLoginedUserFromNet reads the stored user id. A value of 0 after that
	 * request triggers the diagnostic header log.
	 */
	private long userId = 0;
	/**
	 * User id passed in by the caller. It is compared with the newly logged-in id, so the
	 * gesture-lock reset prompt only appears when the same user logs back in.
	 */
	private long logBeforeUserId;
	private TextView loginInfo;
	private TextView forget_pwd;
	private LinearLayout login_linear;
	private TextView loginBtn;
	private TextView suda_forget_pwd;
	private LinearLayout suda_need;
	private TextView service;
	private CheckBox protocolCheckBox;
	private TextView freshManTip;
	private LinearLayout forget_zyful_psw_linear;
	private TextView forget_zyful_psw;

	/**
	 * Static and rewritten by InitSslVpnTask with any http/https prefix removed, so the stripped
	 * value persists for later instances in the same process.
	 */
	private static String VPN_IP = "vpn.campus.example";               // VPN服务器
	private static int VPN_PORT = 443;                   //VPN端口
	/**
	 * Given in milliseconds. initVpnModule divides it by 1000 and passes the SDK connect timeout
	 * as the string "8".
	 */
	private final int TEST_URL_TIMEOUT_MILLIS = 8000;     //测试地址超时

	// VPN认证模块
	private int AUTH_MODULE = 1;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every view id looked up below except the zyful-only protocol views is dereferenced
		// without a null check, so each of the three layouts has to contain them.
		if (Urls.TargetType == ConfigConstant.ClientType_suda) {
			setContentView(R.layout.activity_login_suda);
		}else if (Urls.TargetType == ConfigConstant.ClientType_zyful) {
			setContentView(R.layout.activity_login_zyful);
		}
		else {
			setContentView(R.layout.activity_login);
		}
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// If the class name cannot be loaded, the error is only logged and toClazz stays null, so
		// login proceeds as if no target had been requested.
		if (bundle != null && bundle.getString("toClass") != null) {
			String toClassName = bundle.getString("toClass");
			try {
				this.toClazz = Class.forName(toClassName);
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
				SeuLogUtil.error(e1);
			}
		}
		isGestureLock = intent.getBooleanExtra("isGestureLock", false);
		fromOffline = intent.getBooleanExtra("fromOffline", false);
		logBeforeUserId = intent.getLongExtra("logBeforeUserId", 0L);
		
		initActionBar();
		userNameView = (EditText) findViewById(R.id.username_login);
		passwordView = (EditText) findViewById(R.id.password_login);
		// Both fields share one watcher, so the login button is re-enabled or disabled after every
		// edit to either field.
		userNameView.addTextChangedListener(tw);
		passwordView.addTextChangedListener(tw);
		loginInfo = (TextView)findViewById(R.id.login_info);
		loginInfo.setVisibility(View.VISIBLE);
		loginInfo.setText(getResources().getString(R.string.login_info));
		loginBtn = (TextView) findViewById(R.id.btn_login);
		login_image =(ImageView)findViewById(R.id.login_image);
		
		if (Urls.TargetType == ConfigConstant.ClientType_suda) {
			login_image.setVisibility(View.VISIBLE);	
		}else {
			login_image.setVisibility(View.GONE);
		}
		
		
		if (Urls.TargetType == ConfigConstant.ClientType_zyful) {
			protocolCheckBox = (CheckBox) findViewById(R.id.luas_protocol);
			TextView protocolIntentTv = (TextView) findViewById(R.id.luas_protocol_tv2);
			TextView protocolTv = (TextView) findViewById(R.id.luas_protocol_tv);
			protocolIntentTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(LoginActivity.this, SudaServiceActivity.class);
					startActivity(intent);
				}
			});
			protocolTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (protocolCheckBox.isChecked()) {
						protocolCheckBox.setChecked(false);
					}else {
						protocolCheckBox.setChecked(true);
					}
				}
			});		
		}
		
		// The VPN SDK is initialised here with this activity as its delegate, before any login
		// attempt, so that initSslVpn can later call vpnInit.
		if (Urls.TargetType == ConfigConstant.ClientType_ahau) {
			//Sangfor VPN
			initVpnModule();
		}
		
		// A hardware Enter arrives with a non-null KeyEvent and is consumed. The soft keyboard's
		// action arrives with null and falls through to the default handling.
		userNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i,
					KeyEvent keyEvent) {
				// Swallows Enter in the user-name field so it does not move on or submit. keyEvent
				// is null for the keyboard's next/done action, which keeps its default.
				return keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
			}
		});

		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
//		加入苏大判断，隐藏掉登录界面的其他
		suda_need = (LinearLayout)findViewById(R.id.suda_need);
		suda_forget_pwd = (TextView)findViewById(R.id.suda_forget_password);
		service = (TextView)findViewById(R.id.service);
		if (Urls.TargetType ==ConfigConstant.ClientType_suda){
			suda_need.setVisibility(View.VISIBLE);
		}else {
			suda_need.setVisibility(View.GONE);
		}
		suda_forget_pwd.setOnClickListener(sfpListener);
		service.setOnClickListener(serviceListener);
		
		
		LinearLayout freshManLayout = (LinearLayout) findViewById(R.id.fresh_man_layout);
		freshManTip = (TextView) findViewById(R.id.fresh_man_tip);
		
		// The new-student link is shown only when its URL string resource is non-empty. The same
		// resource is passed on as the page to open.
		if (this.getResources().getString(R.string.fresh_man_tip_url).length() == 0) {
			freshManLayout.setVisibility(View.GONE);
		} else {
			freshManLayout.setVisibility(View.VISIBLE);
		}
		freshManTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LoginActivity.this, EditLoginInfoActivity.class);
				intent.putExtra("editUrl", getResources().getString(R.string.fresh_man_tip_url));
			    intent.putExtra("title", "新生查询");
	            // onActivityResult acts only on request 5002, so whatever this page returns under
	            // 5003 is ignored.
	            startActivityForResult(intent, 5003);
			}
		});

		forget_zyful_psw_linear = (LinearLayout) findViewById(R.id.forget_zyful_psw_linear);
		forget_zyful_psw = (TextView)findViewById(R.id.forget_zyful_psw);
		if (Urls.TargetType == ConfigConstant.ClientType_zyful || Urls.TargetType == ConfigConstant.ClientType_Inner46) {
			forget_zyful_psw_linear.setVisibility(View.VISIBLE);
			forget_zyful_psw.setOnClickListener(findBackPwdListener);
		}else {
			forget_zyful_psw_linear.setVisibility(View.GONE);
		}
		
		forget_pwd = (TextView)findViewById(R.id.forget_password);
		forget_pwd.setOnClickListener(findBackPwdListener);
		if (Urls.TargetType == ConfigConstant.ClientType_shtvu) {
			forget_pwd.setVisibility(View.VISIBLE);
		}else {
			forget_pwd.setVisibility(View.GONE);
		}
		//易班判断
		if(Urls.YiBan==ConfigConstant.YiBan_Need){
			// getPackageInfo throws NameNotFoundException when the SSO app is missing. The
			// exception is logged and yibanInfo stays null, which selects the toast branch.
			PackageInfo yibanInfo = null;
			try {
				yibanInfo =  this.getPackageManager().getPackageInfo("com.yiban.app", 0);
			} catch (PackageManager.NameNotFoundException e) {
				SeuLogUtil.error(e);
			}
			if(yibanInfo == null){
				toast("未安装易班客户端");
		    }else {
		    	// The manual login form is hidden and SSO login is started. onNewIntent parses the
		    	// SSO user data and performs the portal login.
		    	LinearLayout login = (LinearLayout)findViewById(R.id.login_layout);
		    	login.setVisibility(View.INVISIBLE);
				try {
					// An SSO init failure is only logged. SSO.login() is still called afterwards.
					SSO.init(this);
				} catch (Exception e) {
					SeuLogUtil.error(e);
					Log.e("SSO init error", e.getMessage());
				}
				SSO.login();
		    }
			
		}
	}
	/**
	 * Reads and trims both fields into the shared fields, because doVpnLogin later reads
	 * userName/password from them rather than from parameters.
	 */
	private void doLogin() {
		userName = userNameView.getText().toString().trim();
		password = passwordView.getText().toString().trim();

		// protocolCheckBox is only looked up for the zyful client. The && short-circuit keeps it
		// from being read for other client types, where it is null.
		if (Urls.TargetType == ConfigConstant.ClientType_zyful && !protocolCheckBox.isChecked()) {
			toast("请勾选同意服务协议，即可登录");
		}else if(userName==null || userName.isEmpty() ||
				password==null || password.isEmpty()) {
			toast("请输入正确的用户名或密码");
		} else {
			// For ahau no HTTP login is sent here. The chain initSslVpn, vpnCallback, doVpnLogin
			// and doResourceRequest ends in loginRequest once the VPN reports success.
			if (Urls.TargetType == ConfigConstant.ClientType_ahau) {
				// Sangfor VPN
				initSslVpn();
			} else {
				loginRequest(userName, password);
			}
			
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The delegate is re-registered on every resume so that VPN callbacks reach the instance
		// that is currently showing.
		if (Urls.TargetType == ConfigConstant.ClientType_ahau) {
			// Sangfor VPN
			SangforAuth sfAuth = SangforAuth.getInstance();
			if (sfAuth != null) {
				sfAuth.setDelegate(this);
				Log.i(TAG, "set IVpnDelegate");
			}
		}
	}
	/**
	 * 按返回键时关闭登录进度条
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Back dismisses the progress dialog but returns false, so the key is not consumed and
			// the dialog's default handling still runs.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				progressDialog.dismiss();
			}
			return false;
		}
	};
	// sfp监听
	private View.OnClickListener sfpListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, SudaFindBackPswActivity.class);
			startActivity(intent);
		}

	};
	//service监听
	private View.OnClickListener serviceListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, SudaServiceActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener findBackPwdListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, FindBackPswActivity.class);
			startActivity(intent);
		}
		
	};
	
	
	private void loginRequest(String userName, String password) {
		// The field is reassigned on every attempt. The back-key listener and the handler
		// callbacks below dismiss whatever dialog the field holds when they run.
		progressDialog = CommonProgressDialog.createLoginProgressDialog(this,
				progressDialog);
		progressDialog.setOnKeyListener(onKeyListener);
		LoginService.getInstance().doLogin(
				userName,
				password,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						// Only status 200 continues the login. Any other success code falls
						// through to onFinish, which just dismisses the dialog.
						if (statusCode == 200) {
							// These are the method parameters, not the fields. On the SSO path
							// that means the fixed name "yiban" and the token are what get
							// encrypted and stored.
							String useName = AESOperator.getInstance().encrypt(userName);
							PreferenceUtil.getInstance(activity).savePersistSys("userName", useName);
							String passwd = AESOperator.getInstance().encrypt(password);
							PreferenceUtil.getInstance(activity).savePersistSys("password", passwd);

							// After a kick, the cached department, user, RSS, friend and group
							// tables are emptied so they cannot carry over into the new session.
							// The flag is reset even when clearing throws.
							if (MainActivity.isKick) {
								try {
									TableUtils
											.clearTable(
													DBHelper.getInstance(getApplicationContext())
															.getConnectionSource(),
													Department.class);
									TableUtils
											.clearTable(
													DBHelper.getInstance(getApplicationContext())
															.getConnectionSource(),
													DepartmentUser.class);
									TableUtils
											.clearTable(
													DBHelper.getInstance(getApplicationContext())
															.getConnectionSource(),
													User.class);
									TableUtils
											.clearTable(
													DBHelper.getInstance(getApplicationContext())
															.getConnectionSource(),
													NavigationRss.class);
									TableUtils
											.clearTable(
													DBHelper.getInstance(getApplicationContext())
															.getConnectionSource(),
													Friend.class);
									TableUtils
											.clearTable(
													DBHelper.getInstance(getApplicationContext())
															.getConnectionSource(),
													Group.class);
								} catch (SQLException e) {
									SeuLogUtil.error(e);
									e.printStackTrace();
								}
								MainActivity.isKick = false;
							}
							// The login response headers are passed along only so they can be
							// included in error logs if fetching the user fails.
							getLoginedUserFromNet(headers);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable e) {
						// The dialog is dismissed here and again in onFinish, so both failure and
						// success paths close it.
						progressDialog.dismiss();
						SeuLogUtil.error("doLogin", e + ":"
								+ (headers != null ? Arrays.toString(headers)
										: headers));
						// A 401 carries its reason in response headers. If a header name repeats,
						// the loop keeps the last value, and a null header array leaves all three
						// strings empty, which leads to the generic message.
						if (statusCode == 401) {
							String errCode = "";
							String actionUrl = "";
							String errorText = "";
							for (Header h : headers != null ? headers : new Header[0]) {
								if (LoginService.LOGIN_ERR_CODE.equals(h.getName())) {
									errCode = h.getValue();
								} else if (LoginService.LOGIN_ACTION_URL.equals(h.getName())) {
									actionUrl = h.getValue();
								} else if (LoginService.LOGIN_ERR_TEXT.equals(h.getName())) {
									errorText = h.getValue();
								}
							}

							if (LoginService.ACCOUNT_OR_PASSWORD_ERROR.equals(errCode)) {
								toast("用户名或密码错误，请重新输入");
							} else if (LoginService.FIRST_LOGIN_AUTH.equals(errCode)) {
								if (actionUrl != null && actionUrl.length() > 0) {
									Intent intent = new Intent(LoginActivity.this,
											EditLoginInfoActivity.class);
									intent.putExtra("editUrl", actionUrl);
									intent.putExtra("title", "修改信息");
									startActivityForResult(intent, 5002);
								} else {
									AlertDialogUtil.alert(activity, null,
											getResources().getString(
													R.string.first_login_error));
								}
							} else if (LoginService.ACCOUNT_STOP_USING.equals(errCode)) {
								toast("该学号/工号已不是在校师生了");
							} else if (LoginService.ACCOUNT_FORBIDDEN.equals(errCode)) {
								toast("此账号已禁用");
							} else if (LoginService.ACCOUNT_LOCKED.equals(errCode)) {
								// Without a server text a fixed lock message is used. Otherwise
								// the header value is URL-decoded as UTF-8, and if decoding fails
								// the raw text is shown.
								if (errorText == null || errorText.length() == 0) {
									errorText = "登录账号已锁定，请3分钟后再试一次";
								} else {
									try {
										errorText = URLDecoder.decode(errorText, "UTF-8");
									} catch (UnsupportedEncodingException e1) {
										SeuLogUtil.error(e1);
										e1.printStackTrace();
									}
								}
								toast(errorText);
							} else {
								toast("服务器响应异常，登录失败");
							}
							return;
						} else if (statusCode == 0) {
							toast("无法连接到服务器,请重试");
						} else if (statusCode == LoginService.PUSH_REGISTER_ERROR) {
							toast("注册push服务失败,请稍后重试");
						} else if (statusCode == LoginService.MIPUSH_REGISTER_ERROR) {
							toast("注册miPush服务失败,请稍后重试");
						}else {
							toast("服务器响应异常，登录失败");
						}
					}
					@Override
					public void onFinish() {
						super.onFinish();
						// Skipped while finishing, because a successful login may already have
						// called finish() from getLoginedUserFromNet.
						if (!isFinishing()) {
							progressDialog.dismiss();
						}
					}

				});
	}

	@Override
	public void onBackPressed() {
			// Back is routed through exitActivity so that it applies the same offline and
			// gesture-lock return logic as the action bar's back button.
			exitActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the 5002 first-login page is handled. On "success" doLogin re-reads the fields and
		// logs in again. On "reLogin" the password is cleared, which makes the watcher disable the
		// button.
		if(resultCode == RESULT_OK){
			if(requestCode == 5002){
				// data is dereferenced without a check, so a RESULT_OK return is expected to carry
				// an intent.
				String result = data.getStringExtra("webViewResult");
				if(result != null){
					if(result.equals("success")){
						doLogin();
					}else if(result.equals("reLogin")){
						passwordView.setText("");
						toast("用户信息变更，请重新登录。");
					}
				}
			}
		}
		
	}

	@Override
	public void finish() {
		// Every exit, whether back, successful routing or the gesture prompt, sends the LoginCast
		// broadcast before the activity closes.
		Intent intent = new Intent("com.minonix.iportal.LoginCast");
		sendBroadcast(intent);
		
		super.finish();
	}

	@Override  
	protected void onNewIntent(Intent intent) {  
	    super.onNewIntent(intent);  
	  
	    // Get the user data  
	    YiBanUser userdata = SSO.parserUserData(intent);  
	    // Only when SSO user data is present. The portal login then uses the fixed name "yiban"
	    // and the saved SSO token string as the password. Any exception, including one from
	    // loading the token, is only logged.
	    if (userdata != null) {  
			try {
				@SuppressWarnings("rawtypes")
				Class demo = userdata.getClass();  
		        Field[] fs = demo.getFields();  
		        for(Field f : fs){  
		        	// The name of every public String or int field of the SSO user is written to the
		        	// error log, not its value (the account's personal data). Other field types are skipped.
		        	if(f.getType().getSimpleName().equals("String") || f.getType().getSimpleName().equals("int"))
					Log.e("field", f.getName());
		        }  

				 Token token = Token.loadToken(this); 
				 loginRequest("yiban",token.token);
				
			} catch (Exception e) {
				SeuLogUtil.error(e);
				Log.e("YIBAN_onNewIntent", "Exception"+e.getMessage());

			}
	    }  
	}  
	
	/**
	 * 初始化ActionBar
	 */
	private void initActionBar(){
		// activity is the inherited host reference. The custom bar's left area acts as the back
		// button through backListener.
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setCustomView(R.layout.actionbar_common_two);
		actionBar.setDisplayShowCustomEnabled(true); 
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
	    actionBar.setDisplayShowTitleEnabled(false);
	    View view = actionBar.getCustomView();
	    LinearLayout leftActionBar = (LinearLayout) view.findViewById(R.id.left_actionbar_base);
	    leftActionBar.setOnClickListener(backListener);
	    dynamicAddSkinEnableView(leftActionBar, "background", R.drawable.app_bg);
	    TextView textView ;
	    textView = (TextView) view.findViewById(R.id.title_actionbar_base);
	    textView.setText("登录");
	    
	    //监测是否是从离线模式进入的，如果是，去掉返回键
	    if(fromOffline){
	    	leftActionBar.setVisibility(View.INVISIBLE);
	    }


	    // The suda theme recolours the bar, its side areas and the title, and swaps in the red
	    // back icon.
	    if (SettingManager.getInitBarNum(activity) == ConfigConstant.DifferentThemeNum_IsSuda ) {
			RelativeLayout action_common_two = (RelativeLayout) view.findViewById(R.id.action_common_two);
			action_common_two.setBackgroundColor(getResources().getColor(R.color.suda_bg));
			leftActionBar.setBackgroundColor(getResources().getColor(R.color.suda_bg));
			ImageView backImg = (ImageView) this.findViewById(R.id.leftFun_actionbar_base);
			backImg.setImageResource(R.drawable.red_back);
			textView.setTextColor(getResources().getColor(R.color.actionbar_bg_normal));
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.right_actionbar_base);
			layout.setBackgroundColor(getResources().getColor(R.color.suda_bg));
		}
	}
	
	/**
	 * 退回操作
	 */
	private void exitActivity(){
		// Example: login is not mandatory and fromOffline is true, so showType becomes 2,
		// MainActivity is started and the activity finishes. With mandatory login it only
		// finishes.
		if(Urls.MandatoryLogin != ConfigConstant.MandatoryLogin){
			if(isGestureLock || fromOffline){
				if(fromOffline){
					MainActivity.showType = 2;
				}
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
			}
		}
		finish();
	}
	
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	
	private TextWatcher tw =new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			String userNameStr = LoginActivity.this.userNameView.getText().toString();
			String passwordStr = LoginActivity.this.passwordView.getText().toString();
			// Lengths are untrimmed, so whitespace-only input enables the button, but doLogin
			// trims it and shows the invalid-input toast.
			if (userNameStr.length() > 0 && passwordStr.length() > 0) {
				LoginActivity.this.loginBtn.setEnabled(true);
			} else {
				LoginActivity.this.loginBtn.setEnabled(false);
			}
				
		}
		
		
	};
	
	/**
	 * Writes the cookie string for url into the WebView cookie store and syncs it.
	 * CookieSyncManager.createInstance has to run before CookieSyncManager.getInstance.
	 */
	public void synCookies(Context context, String url, String cookies) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, cookies);
        CookieSyncManager.getInstance().sync();
}
	
	private void getLoginedUserFromNet(final Header[] loginHeaders) {
		RequestParams params = new RequestParams();
		SeuHttpClient.getClient().post(Urls.Get_Logined_User_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				// A result of "1" carries the user JSON under "data". Any other result only logs
				// "reason", leaving userId at 0 so the header dump below is written.
				if (response != null) {
				try {
					if (response.getString("result").equals("1")) {
						JSONObject obj = response.getJSONObject("data");
						String userJson = obj.toString();
						User user = SeuMobileUtil.parseUser(userJson);
						// When parsing fails, or below when the device id is empty, the method
						// returns early, which also skips the userId==0 log and the
						// super.onSuccess call at the end.
						if (user == null) {
							return;
						}
						if (user.getDevice() == null || user.getDevice().isEmpty()) {
							SeuLogUtil.error("loginuserError", MessageFormat.format(
											"login header[{0}] \n get user [{1}], userjson[{2}]",
											Arrays.toString(loginHeaders),
											Arrays.toString(headers),
											userJson));
							toast("获取不到用户的设备号");
							return;
						}
						// The local device hash is filled from the server value only when it is
						// empty locally. saveUserMobile then sends this local value back, bound to
						// the user.
						String device = SeuMobileUtil.getUserSerialNoMd5(getApplicationContext());
						if (device.length() == 0) {
							SeuMobileUtil.setUserSerialNoMd5(getApplicationContext(),user.getDevice());
						}
						SeuMobileUtil.clearCurrentUser();
						SeuMobileUtil.clearCurrentUser();
						// The stored current user is cleared and then replaced by the fetched
						// JSON, so getCurrentUserId below returns the new user's id.
						SeuMobileUtil.updateUser(userJson);
						PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEED_REFRESH_INDEX", true);
						
						XMPPManager.getInstance().start();
						PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Navigation_Rss_Column_Time, 0L);
						userId = SeuMobileUtil.getCurrentUserId();
						
						// Message and group notification settings are fetched for every client
						// type except wtc, hhu and qjxy. They run asynchronously and are not
						// awaited before the routing below.
						if (Urls.TargetType != ConfigConstant.ClientType_wtc && Urls.TargetType != ConfigConstant.ClientType_hhu && Urls.TargetType != ConfigConstant.ClientType_qjxy) {
							//获取消息配置项
							getMsgConfig();
							//获取群消息配置项
							getGmsgConfig();
						}
						//userid绑定设备号
						saveUserMobile();
						// The RSS column timestamp is reset and the NavigationRss table emptied so
						// navigation content is reloaded for this user.
						PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Rss_Main_Column_Time, 0L);
						try {
							TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), NavigationRss.class);
						} catch (SQLException e) {
							SeuLogUtil.error(e);
							e.printStackTrace();
						}
						long lastUserId = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysLong("Last_Login_User_Id");
						// Example: last stored id 42 and new id 57, so the new-app names, time and
						// ids are reset, and then 57 is stored as the last login id.
						if (userId != lastUserId) {
							//本地保存的app新安装时间清空
							PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_NAMES", "");
							PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_TIME", 0L);
							PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_IDS", "");
						}
						PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("Last_Login_User_Id", userId);
						MainActivity.isLogin = true;
						// Routing order: with a target class, same-user gesture logins get a
						// prompt to set a new gesture password. Without one, users who have apps
						// go to the main screen or back to the caller, and users without apps go
						// to the default app installer.
						if (toClazz != null) {
							if (isGestureLock && logBeforeUserId == userId) {
								AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener(){
									@Override
									public void onConfirm() {
										Intent intent = new Intent(LoginActivity.this, LockRegisterActivity.class);
										intent.putExtra("isGestureLock", isGestureLock);
										startActivityForResult(intent, 3044);
										finish();
									};
									
									@Override
									public void onCancel() {
										super.onCancel();
										Intent intent = new Intent(LoginActivity.this, toClazz);
										startActivity(intent);
										setResult(RESULT_OK);
										finish();
									}
								}, false, "旧的手势密码已被清除，是否重新设置？");
							} else {
								Intent intent = new Intent(LoginActivity.this, toClazz);
								startActivity(intent);
								setResult(RESULT_OK);
								finish();
							}
						} else if(AppOperationUtil.hasUserApp()){
							if (fromOffline) {
								Intent intent = new Intent(activity, MainActivity.class);
								MainActivity.showType = 2;
								startActivity(intent);
								finish();
							}else {
								// With mandatory login InitUtil continues to the main screen.
								// Otherwise the caller receives RESULT_OK and this screen just
								// closes.
								if(Urls.MandatoryLogin == ConfigConstant.MandatoryLogin){
									InitUtil initUtil = new InitUtil(activity);
									initUtil.passToMainActivity();
								}else{
									setResult(RESULT_OK);
									finish();
								}
							}
						}else{
							Intent intent = new Intent(activity, DefaultAppInstallActivity.class);
							startActivity(intent);
							setResult(RESULT_OK);
							finish();
						}
					}else{
						String info = response.getString("reason");
						SeuLogUtil.error(TAG, info);
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}

				}
				// Reached only when no early return happened. userId still 0 means no user was
				// stored, so both header sets are logged for diagnosis.
				if (userId == 0) {
					SeuLogUtil.error("Login", MessageFormat.format(
							"login header[{0}] \n get user [{1}]",
							Arrays.toString(loginHeaders),
							Arrays.toString(headers)));
				}
				super.onSuccess(statusCode, headers,response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

		});
	}
	/**
	 * 获取消息配置项
	 */
	private void getMsgConfig() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(false);
		SeuHttpClient.getClient().post(Urls.GET_MSG_CONFIG, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				if (response != null) {
				try {
					if (response.getString("result").equals("1")) {
						JSONObject obj = response.getJSONObject("data");
						// Both flags are stored as the raw strings from the server in per-user
						// preferences. A missing key throws JSONException after the earlier value
						// may already have been saved.
						String noticeWarn = obj.getString("isReceivePushMsg");
						PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("exitIsReceiveMsg", noticeWarn);
						String voiceWarn = obj.getString("isVoiceAlert");
						PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("msgVoiceConfig", voiceWarn);
					}else {
						String info = response.getString("reason");
						SeuLogUtil.error(getApplicationContext().getClass().getName(),info);
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
				}
				super.onSuccess(statusCode, headers,response);
			}
		});
	}
	/**存储绑定用户和设备
	 * userId mobileId
	 * */
	
	private void  saveUserMobile(){
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		// Sends the current user id together with the device hash that getLoginedUserFromNet may
		// just have set. The reply is not inspected.
		params.put("userId", SeuMobileUtil.getCurrentUserId());
		params.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(getApplicationContext()));
		SeuHttpClient.getClient().post(Urls.Save_User_Mobile_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
	
	/**
	 * 得到群组id 推送状态
	 */
	
	private void getGmsgConfig(){
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GROUP_GET_MSG_CONFIG, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				if (response != null) {
				try {
					if (response.getString("result").equals("1")) {
						
						JSONArray array = response.getJSONArray("data");
						if (array == null) {
							return;
						}
						// Each entry yields a Cluster whose toggle is 1 when isEnableGroupNotice
						// is "1" and 0 for any other value. A SQLException skips only that group,
						// while a JSONException aborts the remaining entries.
						for( int i = 0 ; i < array.length(); i ++ ){
							JSONObject obj =(JSONObject) array.get(i);
							String  clusterId= obj.getString("groupId");
							JSONObject configObject = obj.getJSONObject("config");
							String type  = configObject.getString("isEnableGroupNotice");
							Cluster cluster = new Cluster();
							cluster.setBoxId(clusterId);
							cluster.setMsgToggle(type.equals("1") ? 1:0);
							
					        try {
					        	DBHelper.getInstance(getApplicationContext()).getClusterDao().createOrUpdate(cluster);
							} catch (SQLException e) {
								SeuLogUtil.error(e);
								e.printStackTrace();
							}
							
						}
						
						
					}else {
						String info = response.getString("reason");
						SeuLogUtil.error(TAG, info);
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
				}
				super.onSuccess(statusCode, headers,response);
			}

		});
	}
	
	// 初始化VPN模块
	private void initVpnModule() {
		
		// 初始化SangforAuth
		SangforAuth sfAuth = SangforAuth.getInstance();

		// This activity is passed as both the VPN delegate and the relogin delegate. An
		// SFException is only printed, leaving the SDK uninitialised for initSslVpn.
		try {
			// LoginActivity实现了IVpnDelegate，同时作为VPN回调和重连回调
			sfAuth.init(getApplication(), this/* IVpnDelegate */,
					this/* IReLoginDelegate */, AUTH_MODULE);
			
			sfAuth.setLoginParam("Auth.Connect.timeout", String.valueOf(TEST_URL_TIMEOUT_MILLIS / 1000));  
			
		} catch (SFException e) {
			e.printStackTrace();
		}
		
		
	}

	// VPN登录（具体登录参数在调用这个方法时通过setLoginParam设置）
	private void doVpnLogin(int authType) {
		Log.d(TAG, "doVpnLogin authType " + authType);
		boolean ret = false;
		SangforAuth sfAuth = SangforAuth.getInstance();

		// Only auth type 1 is handled: name and password are set as login parameters and vpnLogin
		// is called. ret reports only whether the call was accepted, and the authentication result
		// arrives later in vpnCallback.
		switch (authType) {

		case 1: // 账号登录
		{
			// userName was set by doLogin before the VPN chain started. An empty value stops here
			// with a toast.
			if (userName.isEmpty()) {
				Toast.makeText(this, "vpn用户名不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			sfAuth.setLoginParam("NamePasswordAuth.name", userName);
			sfAuth.setLoginParam("NamePasswordAuth.password", password);// 明文
			ret = sfAuth.vpnLogin(1);
		}
			break;

		default:
			Log.w(TAG, "default authType " + authType);
			break;
		}

		if (ret) {
			Log.i(TAG, "success to call login method");
		} else {
			Log.i(TAG, "fail to call login method");
		}
	}
	
	// 初始化sslvpn
	private boolean initSslVpn() {
		
		// Host resolution is network I/O, so it runs in an AsyncTask off the main thread. The
		// method returns true regardless of the outcome.
		InitSslVpnTask initSslVpnTask = new InitSslVpnTask();
		initSslVpnTask.execute();
		
		return true;
	}
	
	/*
	 * VPN回调，由SDK调用，返回初始化和认证结果。
	 * 初始化成功后进行账号登录，认证成功后发起应用登录请求。
	 */
	@Override
	public void vpnCallback(int vpnResult, int authType) {
		String errString;
		SangforAuth sfAuth = SangforAuth.getInstance();
		// Init success (1) sets the device language and starts the account login. Auth success (2)
		// continues to the portal login. Failure codes are logged, and only password-policy errors
		// are shown to the user.
		switch (vpnResult) {
		case -2: // 初始化vpn 失败
		{

			SeuLogUtil.error("", "初始化vpn失败, error is " + sfAuth.vpnGeterr());
		}
			break;

		case 1: {
			Log.i(TAG, "RESULT_VPN_INIT_SUCCESS, current vpn status is "
					+ sfAuth.vpnQueryStatus());
			sfAuth.setLoginParam("Auth.Device.language", "zh_CN");
			doVpnLogin(1);
		}
			break;

		case -1: // 认证失败
		{
			errString = sfAuth.vpnGeterr();
			SeuLogUtil.error("", "认证失败，有可能是传入参数有误, error is " + errString);

			// Only errors containing psw_errorCode produce a user-facing message, which the SDK
			// derives from the error string. Other auth failures are logged without a toast.
			if (errString.contains("psw_errorCode")) {
				String pwdMsg = sfAuth.getPasswordSafePolicyPrompt(errString);
				SeuLogUtil.error("", "认证失败，密码信息 " + pwdMsg);
				toast(pwdMsg);
			}
			break;
		}

		case 2: {
			// For authType 17 the portal login starts only when the SDK reports module 1 in use.
			// For 100 it starts unconditionally.
			if (authType == 17) {
				Log.i(TAG, "welcome to sangfor sslvpn!");
				if(SangforAuth.getInstance().getModuleUsed() == 1)
				{					
					doResourceRequest(); // 进行具体的资源请求
				}
			}
			// L3VPN隧道建立成功
			else if (authType == 100)
			{
				Log.i(TAG, "L3VPN tunnel OK!");
				doResourceRequest(); // 进行具体的资源请求
			}
				
		}
			break;

		case 3: {
			Log.i(TAG, "RESULT_VPN_AUTH_LOGOUT");
		}
			break;
		
		case 4: {
			Log.i(TAG, "RESULT_VPN_AUTH_CANCEL");	// 用户取消认证
		}
			break;

		default: // 其它情况，不会发生，如果到该分支说明代码逻辑有误
			SeuLogUtil.error("", " 其它情况，不会发生，如果到该分支说明代码逻辑有误 "
					+ vpnResult);

			Log.i(TAG, "default result, vpn result is " + vpnResult);
			break;
		}
		
	}
	//登录后请求资源
	private void doResourceRequest() {
		Log.e("vpn测试", "laoginActivity vpn登录成功");
		
		// The fields are re-read instead of reusing the values captured in doLogin, so any edits
		// made while the VPN was connecting are the ones sent.
		userName = userNameView.getText().toString().trim();
		password = passwordView.getText().toString().trim();

		if(userName==null || userName.isEmpty() ||
				password==null || password.isEmpty()) {
			toast("请输入正确的用户名或密码");
		} else {
			loginRequest(userName, password);
			
		}
		
	}

	// IReLoginDelegate:: reloginCallback methods
	// status 0：开始重连 1：重连结束
	// result: -1：重连成功
	@Override
	public void reloginCallback(int status, int result) {
		// Relogin progress is only logged. Per the comment above, result -1 at status 1 is the
		// success case.
		switch (status) {
		case 0:
			Log.e(TAG, "relogin callback start relogin start ...");
			break;
		case 1:
			Log.e(TAG, "relogin callback end relogin ...");
			if (result == -1)
				Log.e(TAG, "relogin callback, relogin success!");
			else
				Log.e(TAG, "relogin callback, relogin failed");
			break;
		}
	}
	
	private void getAttributeDataFromNet() {
		RequestParams params = new RequestParams();
		// The loginName sent is whatever is stored under "userName", which loginRequest writes in
		// AES-encrypted form.
		String loginName = PreferenceUtil.getInstance(activity).queryPersistSysString("userName");
		params.put("loginName", loginName);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FindShtvuUserAttribute_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				if (response != null) {
				try {
					// This reply signals success with a "success" string field rather than
					// "result". The relative photoUrl is appended to a fixed host and cached as
					// headUrl.
					if (response.getString("success").equals("true")) {
						String photoUrl = "http://photo.campus-b.example"+response.getString("photoUrl");
						PreferenceUtil.getInstance(activity).saveCacheUser("headUrl", photoUrl);
					}else {
						String info = response.getString("reason");
						SeuLogUtil.error(TAG, info);
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
				}
				super.onSuccess(statusCode, headers,response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

		});
	}

	
	@Override
	public void vpnRndCodeCallback(byte[] data) {
		// Only logs whether the SDK sent random-code data. The code is never answered.
		Log.d(TAG, "vpnRndCodeCallback data: "+Boolean.toString(data==null));
		if (data!= null) {
			Log.i(TAG, "vpnRndCodeCallback RndCo we not support RndCode now");
		}
	}
	
	/**
	 * 后台解析VPN服务器域名，然后调用vpnInit初始化VPN；
	 * 初始化结果通过vpnCallback回调
	 */
    class InitSslVpnTask extends AsyncTask<Void, Void, Boolean>
    {
    	/**
    	 * Written in doInBackground and read in onPostExecute. AsyncTask runs the latter on the
    	 * main thread after the former completes, so no extra synchronisation is used.
    	 */
    	InetAddress m_iAddr = null;
		@Override
		protected Boolean doInBackground(Void... params) {
			
			try {
				VPN_IP = VPN_IP.replaceAll("(?i)https://","").replaceAll("(?i)http://","");
				m_iAddr = InetAddress.getByName(VPN_IP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			SangforAuth sfAuth =SangforAuth.getInstance();
			
			String strHost = "";
			if( m_iAddr != null )
			{
				strHost = m_iAddr.getHostAddress();
			}
			
			if (TextUtils.isEmpty(strHost) ) {
				Log.i(TAG,"解析VPN服务器域名失败");
				SeuLogUtil.error("","解析VPN服务器域名失败");
				strHost = "0.0.0.0"; // 假定的IP
				
			}
			
			Log.i(TAG, "vpn server ip is: "+strHost);

			// vpnInit takes the address as a long, so the dotted address string is converted
			// first.
			long host = VpnCommon.ipToLong(strHost);
			
			if (!sfAuth.vpnInit(host, VPN_PORT ) ) //vpn init fail
			{
				SeuLogUtil.error("","vpn init fail, errno is " + sfAuth.vpnGeterr());
				Log.d(TAG, "vpn init fail, errno is " + sfAuth.vpnGeterr());
			}
		}
    }
}
