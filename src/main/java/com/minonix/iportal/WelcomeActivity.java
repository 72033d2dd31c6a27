/*
 * Runs app startup behind a runtime-permission gate and, for the ahau client type, brings up the
 * Sangfor SSL VPN. doNext is the single startup path, reached from four places: the pre-M branch,
 * the permission checker's callback, onRequestPermissionsResult, or onResume after the user comes
 * back from the settings screen. isManualSetPermission is the state shared between the alert and
 * onResume. The VPN chain starts in initVpnModule, which registers this activity as the delegate.
 * InitSslVpnTask then resolves the host and calls vpnInit, and vpnCallback answers init success by
 * logging in with the stored, decrypted credentials.
 */
package com.minonix.iportal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.loopj.android.http.RequestParams;
import com.sangfor.ssl.IVpnDelegate;
import com.sangfor.ssl.SFException;
import com.sangfor.ssl.SangforAuth;
import com.sangfor.ssl.common.VpnCommon;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.util.AESOperator;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PermissionsUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.constant.ConfigConstant;

import java.io.File;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends SudyActivity implements IVpnDelegate {

    /**
     * Timeout in milliseconds; initVpnModule passes it to the VPN in whole seconds, so 8000 / 1000
     * gives "8".
     */
    private final int TEST_URL_TIMEOUT_MILLIS = 8 * 1000;
    /**
     * Passed as the last argument of SangforAuth.init in initVpnModule.
     */
    private int AUTH_MODULE = 1;
    /**
     * Static, so the scheme-stripped host written by InitSslVpnTask stays in place for every later
     * task in the process.
     */
    private static String VPN_IP = "vpn.campus.example";
    private static int VPN_PORT = 443;
    /**
     * Set just before opening the settings screen; onResume reads and clears it so the permissions
     * are rechecked once on return.
     */
    private boolean isManualSetPermission=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 全屏显示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature and fullscreen flag are applied before super.onCreate, because
        // requestWindowFeature must come before any content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        MNotification.getInstance().createNotificationCategory(this);
        // Runtime permissions exist only from M; on older releases startup proceeds at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Startup continues from this callback; answers to a permission request come back
            // through onRequestPermissionsResult.
            PermissionsUtil.checkXPermissions(this, new PermissionsUtil.NonePermissions2Apply() {
                @Override
                public void onNonePermissions2Apply() {
                    doNext();
                }
            });
        } else {
            doNext();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //         此回调执行条件 是用户 做出权限选择之后。即排除系统首次请求授权。
        if (PermissionsUtil.REQUEST_DANGROUS_PERMISSIONS == requestCode) {
            PermissionsUtil.checkPermissionsIsAllGranted(this, new PermissionsUtil.PermissionIsAllGranted() {
                @Override
                public void onPermissionIsAllGranted(List<String> mDeniedPermissions) {
                    // Any denied permission sends the user to the manual-settings alert instead of
                    // starting, so doNext runs only with every checked permission granted.
                    if (mDeniedPermissions.size() > 0) {
                        showManualSetAlert();
                    } else {
                        doNext();
                    }
                }
            });
        }
    }

    private void showManualSetAlert() {
        // Not cancelable and with only a positive button, so the dialog can only be left by going
        // to the settings screen.
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(getString(R.string.app_name)+"需要请求读取手机状态、内存读写权限,请允许。")
                .setPositiveButton("去允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent mIntent = new Intent();
                        // Gingerbread and later open this package's app-details settings page; the
                        // branch below covers Froyo and earlier through the legacy settings class.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            mIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            mIntent.setData(Uri.fromParts("package", getPackageName(), null));
                        }
                        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                            mIntent.setAction(Intent.ACTION_VIEW);
                            mIntent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
                            mIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
                        }
                        // Flagged before leaving the activity, so the following onResume knows to
                        // recheck the permissions.
                        isManualSetPermission=true;
                        startActivity(mIntent);
                    }
                })
                .create();
        alertDialog.show();
    }

    private void doNext(){
        // The WebView is built on the main thread to read the default user agent. " iPortal/25.2"
        // is then appended, giving for example "Mozilla/5.0 (...) iPortal/25.2", and the result is
        // stored under "user-agent".
        AsyncUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // 保存带客户端标识的 User-Agent
                WebView web = new WebView(SeuMobileUtil.getContext());
                WebSettings webSettings = web.getSettings();
                String ua = webSettings.getUserAgentString();
                ua = ua + " iPortal/25.2";
                PreferenceUtil.getInstance(SeuMobileUtil.getContext()).savePersistSys("user-agent", ua);
            }
        });
        InitUtil init = new InitUtil(this);
        init.init();

        // 完成后上传移动端访问统计
        MyInitTask task = new MyInitTask();
        task.execute();

        // 保存错误日志
        saveErrorLogs();
        try {
            DBHelper helper = DBHelper.getInstance(getApplicationContext()) ;
            // Keeps only the highest-id conversation row for each (userId, targetId) pair: with
            // rows 3 and 7 for the same pair, row 3 is deleted. A SQL failure is logged and
            // startup continues.
            helper.getConversationDao().executeRaw("delete from t_m_conversation where id not in (select max(id) from t_m_conversation t group by t.userId,t.targetId);");
        } catch (SQLException e) {
            SeuLogUtil.error(e);
            e.printStackTrace();
        }
        User user = SeuMobileUtil.getCurrentUser() ;
        // The VPN, auth check and push registration run only when a current user is stored;
        // otherwise startup ends after logs, statistic and pruning.
        if (user != null) {
            if(Urls.TargetType == ConfigConstant.ClientType_ahau){
                // initVpnModule must come first so the delegate and timeout are set before
                // InitSslVpnTask calls vpnInit.
                initVpnModule();
                initSslVpn();
            }
            LoginService.getInstance().checkAuth(null);
            SeuMobileUtil.regApns();
        }
    }

    /**
     * 保存用户移动端登录统计数据
     */
    private void saveUserMobileStatistic() {
        RequestParams params = new RequestParams();
        String url = Urls.Save_Vistit_Statistic_URL ;
        long userId = SeuMobileUtil.getCurrentUserId();
        // Sends the user id, an MD5 device serial, network type, platform, screen size and a fixed
        // client version as form parameters.
        String mobileId = SeuMobileUtil.getUserSerialNoMd5(getApplicationContext());
        String screenSize = SeuMobileUtil.getScreenSize(getApplicationContext());
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Stays empty when there is no active network; otherwise it holds the type name such as
        // "WIFI".
        String netType = "";
        if (info != null)
            netType = info.getTypeName();
        params.put("userId", userId);
        params.put("mobileId", mobileId);
        params.put("netType", netType);
        params.put("mobileType", "android");
        params.put("screenSize", screenSize);
        params.put("clientVersion", "1.2.8");
        // Every handler only defers to the superclass, so the upload's outcome is not acted on
        // here.
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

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

    @Override
    protected void onResume() {
        super.onResume();
        if (isManualSetPermission) {
            // Cleared before rechecking so that later resumes don't repeat the check.
            isManualSetPermission = false;
            PermissionsUtil.checkPermissionsIsAllGranted(this, new PermissionsUtil.PermissionIsAllGranted() {
                @Override
                public void onPermissionIsAllGranted(List<String> mDeniedPermissions) {
                    if (mDeniedPermissions.size() > 0) {
                        showManualSetAlert();
                    } else {
                        doNext();
                    }
                }
            });

        }
        // VPN 未处于工作状态时重新设置回调
        if(Urls.TargetType == ConfigConstant.ClientType_ahau && SangforAuth.getInstance().vpnQueryStatus() != 5){
            SangforAuth sfAuth = SangforAuth.getInstance();
            if(sfAuth != null)
            {
                sfAuth.setDelegate(this);
                Log.i(TAG, "set IVpnDelegate");
            }
        }
    }

    /**
     * 保存异常日志
     */
    private void saveErrorLogs() {
        // Every file in the crash directory is read and concatenated, with no separator, into one
        // "remark" parameter; nothing is sent when the directory is missing or empty.
        File file = new File(FileUtil.PERSONAL_PATH + "/crash/");
        File[] files = file.listFiles();
        if(files == null || files.length == 0){
            return;
        }
        String totalString = "";
        for (File f : files) {
            String s = FileUtil.read(f);
            totalString = totalString + s;
        }
        RequestParams params = new RequestParams();
        String url = Urls.SaveErrorLog_URL ;
        params.put("remark", totalString);
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // Only a result of "1" deletes the crash files. The directory is listed
                        // again at that point, so every file present then is deleted.
                        if(response.getString("result").equals("1")){
                            File file = new File(FileUtil.PERSONAL_PATH + "/crash/");
                            File[] files = file.listFiles();
                            for (File f : files) {
                                if (f.exists()) {
                                    f.delete();
                                }
                            }
                        }else {
                            // Any other result logs the server's reason and keeps the files for
                            // the next launch.
                            SeuLogUtil.error(WelcomeActivity.this.TAG, response.getString("reason")) ;
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

        });
    }

    /**
     * Empty AsyncTask used only to defer saveUserMobileStatistic to onPostExecute on the main
     * thread.
     */
    private class MyInitTask extends
            AsyncTask<Object, Integer, String> {

        @Override
        protected String doInBackground(Object... params) {
            return "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            saveUserMobileStatistic();
            super.onPostExecute(result);
        }
    }

    @Override
    public void vpnRndCodeCallback(byte[] rndcode) {
        // Logs whether a random code arrived; a non-null code is only reported as unsupported.
        Log.d(TAG, "vpnRndCodeCallback data: " + Boolean.toString(rndcode == null));
        if(rndcode != null){
            Log.i(TAG, "vpnRndCodeCallback RndCo we not support RndCode now");
        }
    }

    @Override
    public void reloginCallback(int status, int error) {
        // Status 0 marks the start of a relogin and status 1 its end, where an error of -1 means
        // success.
        switch (status)
        {
            case 0:
                Log.e(TAG, "relogin callback start relogin start ...");
                break;
            case 1:
                Log.e(TAG, "relogin callback end relogin ...");
                if (error == -1)
                    Log.e(TAG, "relogin callback, relogin success!");
                else
                    Log.e(TAG, "relogin callback, relogin failed");
                break;
            default:
                break;
        }
    }

    /**
     * The DNS lookup happens on a background thread; the method always returns true, whatever the
     * lookup or init outcome.
     */
    private boolean initSslVpn() {
        InitSslVpnTask initSslVpnTask = new InitSslVpnTask();
        initSslVpnTask.execute();
        return true;
    }

    @Override
    public void vpnCallback(int cbResult, int ServiceType) {
        SangforAuth sfAuth = SangforAuth.getInstance();
        // Result 1 (init done) sets the language and starts the login. Result 2 calls
        // doResourceRequest for service 100, and for service 17 only when getModuleUsed returns 1.
        // Result -1 logs the error text.
        switch (cbResult) {
            case 2:
                if (ServiceType == 17) {
                    Log.i(TAG, "welcome to sangfor sslvpn!");
                    if (SangforAuth.getInstance().getModuleUsed() == 1)
                        doResourceRequest();
                } else if (ServiceType == 100) {
                    Log.i(TAG, "L3VPN tunnel OK!");
                    doResourceRequest();
                }
                break;

            case 1:
                Log.i(TAG, "RESULT_VPN_INIT_SUCCESS, current vpn status is " + sfAuth.vpnQueryStatus());
                Log.i(TAG, "vpnResult============" + cbResult + "\nauthType ============" + ServiceType);
                sfAuth.setLoginParam("Auth.Device.language", "zh_CN");
                // Login is started only from here, so credentials are sent after vpnInit has
                // reported success.
                doVpnLogin(AUTH_TYPE_ATRUST);
                break;

            case 4:
                Log.i(TAG, "RESULT_VPN_AUTH_CANCEL");
                break;

            case 3:
                Log.i(TAG, "RESULT_VPN_AUTH_LOGOUT");
                break;

            case -2:
                SeuLogUtil.error("", "初始化vpn失败, error is " + sfAuth.vpnGeterr());
                break;

            case -1:
                String errString = sfAuth.vpnGeterr();
                SeuLogUtil.error("", "认证失败，有可能是传入参数有误, error is " + errString);
                // When the error text contains "psw_errorCode", the password-policy prompt derived
                // from it is logged as well.
                if (errString.contains("psw_errorCode")) {
                    String pwdMsg = sfAuth.getPasswordSafePolicyPrompt(errString);
                    SeuLogUtil.error("", "认证失败，密码信息 " + pwdMsg);
                }
                break;

            default:
                SeuLogUtil.error("", " 其它情况，不会发生，如果到该分支说明代码逻辑有误 " + cbResult);
                break;
        }
    }

    private void doResourceRequest() {
        Log.e("vpn测试","welcomeActivity vpn登录成功");
    }
    private void initVpnModule() {
        SangforAuth sfAuth = SangforAuth.getInstance();
        try
        {
            // The activity serves as both context and delegate; an SFException is only printed,
            // and the later vpnInit still runs.
            sfAuth.init(getApplication(), this, this, AUTH_MODULE);
            sfAuth.setLoginParam("Auth.Connect.timeout", String.valueOf(TEST_URL_TIMEOUT_MILLIS/1000));
        }
        catch (SFException e) {
            e.printStackTrace();
        }
    }

    private static final int AUTH_TYPE_ATRUST = 1;
    private void doVpnLogin(int type)
    {
        Log.d(TAG, "doVpnLogin authType " + type);
        boolean ret = false;
        // Both values are read from persisted preferences and decrypted. A null user name ends the
        // login attempt silently, while the password is passed on as it is.
        String user = AESOperator.getInstance().decrypt(PreferenceUtil.getInstance(activity).queryPersistSysString("userName"));
        String passwd = AESOperator.getInstance().decrypt(PreferenceUtil.getInstance(activity).queryPersistSysString("password"));
        SangforAuth sfAuth = SangforAuth.getInstance();

        switch (type)
        {
            case AUTH_TYPE_ATRUST:
                if(user != null){
                    sfAuth.setLoginParam("NamePasswordAuth.name", user);
                    sfAuth.setLoginParam("NamePasswordAuth.password", passwd);
                    // ret only tells whether the login call was accepted; the outcome arrives
                    // later in vpnCallback.
                    ret = sfAuth.vpnLogin(1);
                }else{
                    return;
                }

                break;

            default:
                Log.w(TAG, "default authType " + type);
                break;
        }

        if (ret)
        {
            Log.i(TAG,"success to call login method");
        }
        else
        {
            Log.i(TAG,"fail to call login method");
        }
    }

    class InitSslVpnTask extends AsyncTask<Void, Void, Boolean> {
        InetAddress m_iAddr = null;

        protected Boolean doInBackground(Void... params) {
            // do network dns lookup this will take seconds
            try {
                VPN_IP = VPN_IP.replaceAll("(?i)https://", "");
                VPN_IP = VPN_IP.replaceAll("(?i)http://", "");
                m_iAddr = InetAddress.getByName(VPN_IP);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {
            SangforAuth sfAuth = SangforAuth.getInstance();

            String strHost = "";
            if (m_iAddr != null)
                strHost = m_iAddr.getHostAddress();

            if (TextUtils.isEmpty(strHost)) {
                Log.i(TAG, "解析VPN服务器域名失败");
                SeuLogUtil.error("", "解析VPN服务器域名失败");
                strHost = "0.0.0.0";
            }
            Log.i(TAG, "vpn server ip is: " + strHost);
            // The dotted address is converted to the numeric form that vpnInit takes along with
            // VPN_PORT.
            long host = VpnCommon.ipToLong(strHost);
            if (!sfAuth.vpnInit(host, VPN_PORT)) {
                SeuLogUtil.error("", "vpn init fail, errno is " + sfAuth.vpnGeterr());
                Log.d(TAG, "vpn init fail, errno is " + sfAuth.vpnGeterr());
            }
        }
    }
}
