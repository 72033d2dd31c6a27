/*
 * Opens a catalogued micro app for the current user. open() checks login and install permission,
 * then finds or inserts the local MicroApp row. openAppMethod() checks authorisation and passes
 * the app to checkApp(), which installs, updates or opens it as the row's state requires.
 * normalOpenApp() and openAppOnNet() finish by asking the server for an open code and caching the
 * answer per app for twenty minutes. All of this runs on one shared instance, with a static
 * activity and a static isOpening flag that blocks overlapping opens.
 */
package com.minonix.iportal.util;

import android.app.Activity;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.CollectApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.index.UserComponent;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.ui.TransactionCount;

import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponetAppOpenUtil {

    /**
     * Single shared instance; getInstance creates it once and later calls only swap the activity.
     */
    private static com.minonix.iportal.util.ComponetAppOpenUtil collUtil;// 单例工具类

    private static DBHelper dbHelper;
    private static Dao<MicroApp, Long> appDao;
    private static Dao<CollectApp, Long> collectAppDao;
    /**
     * Used for dialogs, preferences, login and installers; being static, it is whichever activity
     * was passed to the most recent getInstance call.
     */
    private static Activity activity;
    /**
     * Re-entrancy flag: openAppMethod returns at once while it is true, so each path that ends an
     * open, including install and network callbacks, clears it.
     */
    public static boolean isOpening=false;
    private static RequestHandle appOpenHandler;
    /**
     * Every use below checks this listener for null before calling it.
     */
    private AppOpenListener openListener;  //如果不需要提示回调消息，可以不实现
    private Dao<UpdateApp, Long> updateAppDao;
    private String TAG="ComponetAppOpenUtil";

    /**
     * Creates the instance on the first call only; every call, including the first, rebinds the
     * shared activity to pActivity.
     */
    public static com.minonix.iportal.util.ComponetAppOpenUtil getInstance(Activity pActivity) {
        if (collUtil == null) {
            collUtil = new com.minonix.iportal.util.ComponetAppOpenUtil();
        }
        activity = pActivity;
        return collUtil;
    }
    
    /**
     * Auth types 2, 3 and 5 skip both the login check and the permission check; any other type
     * needs a logged-in user before anything else happens.
     */
    public void open(CacheApp app){
        //需要登录的应用
        if(app.getAuthType()!=2&&app.getAuthType()!=5&&app.getAuthType()!=3){
            //1.判断是否登录
            if(SeuMobileUtil.getCurrentUser() == null){
                SeuMobileUtil.startLoginActivity(activity);
                return;
            }
            // 2.判断是否具有安装/打开权限
            if(PreferenceUtil.getInstance(activity).queryPersistSysString("appListType").equals("3")){
                // The open is blocked only when all three hold: the app lists permissions, its
                // permission names do not contain "anonymous" in any letter case, and
                // SystemConfigUtil reports no install permission for those names.
                if(app.getPermissions()!=null&&!app.getPermissions().equals("")&&
                        !app.getPermNames().toLowerCase().contains("anonymous".toLowerCase())&&
                        !SystemConfigUtil.getInstance(activity).hasAppInstallPerm(app.getPermNames())){
                    ToastUtil.show("此应用只有" + app.getPermDisplayNames()+ "可以安装！");
                    isOpening=false;
                    return;
                }
            }
        }
        // A local MicroApp row with the same id means the app was installed before.
        try {
             appDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getMicroAppDao(); 
             //判断应用是否安装过
            MicroApp microApp = appDao.queryBuilder().where().eq("id",app.getId()).queryForFirst(); 
            //安装过打开
            if(microApp != null){
                // Already installed: the open starts, then the user app is recorded and user
                // components are created for the app's orginAppId.
                openAppMethod(microApp);
                AppOperationUtil.createUserApp(microApp);
                createCurrentUserCom(microApp.getOrginAppId());
            }else{//未安装安装应用并打开
                // Not installed: addMirApp stores the app and the row is re-read so openAppMethod
                // gets a MicroApp; if no row was written, the re-read is null and openAppMethod
                // returns at once.
                AppOperationUtil.addMirApp(app);
                com.minonix.iportal.db.app.MicroApp addedApp = appDao.queryBuilder().where().eq("id",app.getId()).queryForFirst();
                openAppMethod(addedApp);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 5 apps are ignored here. Auth types 2, 3 and 5 go straight to checkApp; other types
     * need a current user and a valid server-side auth check through LoginService before checkApp
     * runs.
     */
    public void openAppMethod(final MicroApp app) {
        if(app == null) return;
        if(isOpening){
            return;
        }
        isOpening=true;
        //类型为5的应用此处不处理
        if(app.getType()== 5){
            isOpening=false;
            return;
        }
        //跳转方式不需要登录
        if(app.getAuthType()==2||app.getAuthType()==3||app.getAuthType()==5){
            checkApp(app);
            return;
        }
        if(SeuMobileUtil.getCurrentUser() == null){
            SeuMobileUtil.startLoginActivity(activity);
            isOpening=false;
            return;
        }
        // For apps with a transaction count URL, the stored notice count is reset to 0 when an
        // open starts.
        if(app.getTransactionCountUrl()!=null&&app.getTransactionCountUrl().length()>0){
            TransactionCount.getInstance(activity).saveNoticeCount(app, 0);
        }
        LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {
            // 获得登录的后台返回结果
            @Override
            public void loginBack(boolean isValid) {
                // Only a valid login goes on to checkApp; otherwise the open ends here.
                if (isValid) {
                    // 先判断应用安装状态
                    checkApp(app);
                } else {
                    isOpening=false;
                }
            }
        });
        isOpening=false;
    }

    /**
     * Picks one of four paths from two facts: whether the app is downloaded, and whether any
     * UpdateApp row has oldAppId equal to this app's id. Downloaded with no update opens directly.
     * Not downloaded with no update installs, then opens. Either state with updates runs the first
     * update, then opens the new app.
     */
    private void checkApp(final MicroApp app) {
        try {
            updateAppDao = DBHelper.getInstance(activity).getUpdateAppDao();
            appDao = DBHelper.getInstance(activity).getMicroAppDao();
            // Pending updates are keyed by the old app id; only the first row is used below.
            List<UpdateApp> upApps = updateAppDao.queryForEq("oldAppId", app.getId());
            //1.应用正常打开
            if ( app.isDownload()&&(upApps == null || upApps.size() == 0)) {
                    normalOpenApp(app);
            }
            //2.应用没有安装
            else if(!app.isDownload()&&(upApps == null || upApps.size() == 0)){
                // Installs in MODE_GENCH_OPEN mode; the listener decides what follows once the
                // install finishes.
                AppOperationUtil util = AppOperationUtil.getInstance(activity, AppOperationUtil.MODE_GENCH_OPEN);
                util.setInstallListener(new AppInstallListener() {
                    @Override
                    public void onInstallSuccess() {
                        try {
                            // Re-reads the row and marks it downloaded with state 1. It sets the
                            // install count from the in-memory value plus one, so 4 becomes 5, and
                            // stamps the update time as milliseconds in a string. The in-memory
                            // app is also flagged as downloaded.
                            MicroApp _app = appDao.queryForId(app.getId());
                            _app.setDownload(true);
                            _app.setState(1);
                            _app.setInstallCount(app.getInstallCount()+ 1);
                            _app.setUpdateTime(System.currentTimeMillis()+"");
                            app.setDownload(true);
                            appDao.update(_app);
                            // Native APK apps are not opened after install; only the flag is
                            // cleared.
                            if(_app.getType()!=MicroApp.AppType_NativeApk){
                                normalOpenApp(_app);
                            }else{
                                isOpening = false;
                            }
                        } catch (Exception e) {
                        	e.printStackTrace();
                            SeuLogUtil.error(e);
                            isOpening = false;
                        }
                    }

                    @Override
                    public void onInstallFailure() {
                        isOpening = false;
                        if(openListener != null) openListener.onOpenFailure();
                    }
                });
                util.installDefaultApp(app);
            }
            //3.应用没有安装并且需要更新
            else if(!app.isDownload()&&upApps != null && upApps.size() > 0){
            	UpdateApp upApp = upApps.get(0);
            	AppOperationUtil util = AppOperationUtil.getInstance(activity, AppOperationUtil.MODE_GENCH_UPDATE);
            	util.setInstallListener(new AppInstallListener() {
                    @Override
                    public void onInstallSuccess() {
                    	try {
    						// After an update the installed row can carry a new id, so it is found
    						// by orginAppId and the first match is opened.
    						List<MicroApp> _apps = appDao.queryForEq("orginAppId", app.getOrginAppId());
    						if(_apps != null && _apps.size() > 0) {
                         	    MicroApp _app = _apps.get(0);
                         	    if(_app.getType() != MicroApp.AppType_NativeApk){
 	                        	   normalOpenApp(_app);
 	                           }else{
 	                        	   isOpening = false;
 	                           }
    						}
    					} catch (SQLException e) {
    						e.printStackTrace();
    						SeuLogUtil.error(e);
    						isOpening = false;
    					}
                    }

                    @Override
                    public void onInstallFailure() {
                        isOpening = false;
                        if(openListener != null) openListener.onOpenFailure();
                    }
                });
            	util.doUpdateApp(upApp);
             }
            //4.应用需要更新
            else{
            	    //此时不用看app是否安装，因为肯定安装了
	            	UpdateApp upApp = upApps.get(0);
	            	// Reached only when the app is downloaded and upApps is not empty, so get(0)
	            	// has a row; the flow matches the previous branch.
	            	AppOperationUtil util = AppOperationUtil.getInstance(activity, AppOperationUtil.MODE_GENCH_UPDATE);
	            	util.setInstallListener(new AppInstallListener() {
	                    @Override
	                    public void onInstallSuccess() {
	                        try {
	                        	List<MicroApp> _apps = appDao.queryForEq("orginAppId", app.getOrginAppId());
	     						if(_apps != null && _apps.size() > 0) {
	     							MicroApp _app = _apps.get(0);
	     	                         if(_app.getType()!=MicroApp.AppType_NativeApk){
	                                    normalOpenApp(_app);
	     	                         }else{
	     	                             isOpening = false;
	     	                         }
	     						}
	                        } catch (SQLException e) {
	                        	 e.printStackTrace();
	                             SeuLogUtil.error(e);
	                             isOpening = false;
	                        }
	                    }
	                    @Override
	                    public void onInstallFailure() {
	                        isOpening = false;
	                        if(openListener != null) openListener.onOpenFailure();
	                    }
	                });
	            	util.doUpdateApp(upApp);
             }
        } catch (SQLException e) {
            SeuLogUtil.error(e);
            isOpening = false;
        }
    }

    /**
     * Preinstalled apps end here without a request. A stored code that DateUtil still accepts
     * counts as valid, and so does auth type 2. Without a valid code the request needs login and a
     * signature.
     */
    private void normalOpenApp(MicroApp app) {
        //在if里面判断是否是预装类，如果是预装类，就在这里跳过去，其它正常判断
        if(app.getType() == MicroApp.AppType_PreApk) {
            isOpening=false;
            return;
        }
        boolean isValidCode =  (SettingManager.containsValidCode(activity, app)
                && DateUtil.isValidTimeStamp(activity, app)) || app.getAuthType() == 2;
        openAppOnNet(app, !isValidCode);
    }

    /**
     * isReqCode sets needLogin on the request and becomes isSign "1" or "0". A result cached for
     * this app within the last twenty minutes answers without contacting the server.
     */
    private void openAppOnNet(final MicroApp app, boolean isReqCode){
        RequestParams params = new RequestParams();
        User user = SeuMobileUtil.getCurrentUser();
        if(isReqCode){
            params.setNeedLogin(true);//是否需要登录
        }else{
            params.setNeedLogin(false);
        }
        // With no logged-in user, a new User object stands in so the parameter getters below have
        // an object to call.
        if(user == null) user = new User(); 
        
        long lastRequestTime=PreferenceUtil.getInstance(activity).queryCacheUserLong("AppLastOpenTime_"+app.getId());
        // A cached "0" means the server reported the app deleted, so the user is offered an
        // uninstall. "1", "2" or no cached result simply end the open. Each case returns without a
        // request.
        if(DateUtil.isInTwentyMinutes(lastRequestTime)){//20分钟内使用上次的结果
            String lastOpenResult=PreferenceUtil.getInstance(activity).queryCacheUserString("AppLastOpenTimeResult_"+app.getId());
            if(lastOpenResult!=null){
                if(lastOpenResult.equals("0")){
                    isOpening=false;
                    AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
                        @Override
                        public void onConfirm() {
                            AppOperationUtil.uninstallApp(app, activity);
                            if(openListener != null) openListener.onDelete();
                        }
                    }, new String[]{"该应用已被管理员删除，是否卸载？"});
                }else if(lastOpenResult.equals("1")||
                        lastOpenResult.equals("2")){
                    isOpening=false;
                }
            }else{
                isOpening=false;
            }
            return;
        }

        // Sends the app id, user id and uxid, the open-type group from system config, an MD5 of
        // the device serial, the sign flag and the IP; the timeout is 15 * 1000 = 15000 ms.
        params.put("id", app.getId());
        params.put("userId", user.getId());
        params.put("uxid", user.getUxid());
        params.put("group", SystemConfigUtil.getInstance(SeuMobileUtil.getContext()).getAppOpenType());
        params.put("device", SeuMobileUtil.getUserSerialNoMd5(SeuMobileUtil.getContext()));
        params.put("isSign", isReqCode ? "1":"0");
        params.put("ip", SeuUtil.getIp(SeuMobileUtil.getContext()));
        params.setOvertime(15 *1000);//设置超时时间
        // The request handle is kept in the shared static field.
        appOpenHandler = SeuHttpClient.getClient().post(Urls.Open_App_Method_Url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                isOpening = false;
                if (openListener != null) openListener.onOpenFailure();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                User _user = SeuMobileUtil.getCurrentUser();
                if(_user == null) _user = new User(); 
                if(response != null) {
                    try {
                        isOpening = false;
                        // 记录当前请求时间戳
                        PreferenceUtil.getInstance(activity).saveCacheUser("AppLastOpenTime_"+app.getId(), System.currentTimeMillis());
                        // With result "1", data longer than one character is a code object. It is
                        // stored in system cache under "<appId>_code_<userId>", and "1" is cached
                        // as the result. Data "0" caches "0" and offers an uninstall; other
                        // one-character data caches "2".
                        if (response.getString("result").equals("1")) {
                            String data = response.getString("data");
                            if(data.length()>1){
                                PreferenceUtil.getInstance(activity).saveCacheUser("AppLastOpenTimeResult_"+app.getId(),"1");
                                JSONObject obj = response.getJSONObject("data");
                                PreferenceUtil.getInstance(activity).saveCacheSys(app.getId() + "_code_" + _user.getId(), obj.toString());
                            }else{
                                if(data.equals("0")){
                                    PreferenceUtil.getInstance(activity).saveCacheUser("AppLastOpenTimeResult_"+app.getId(),"0");
                                    AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
                                        @Override
                                        public void onConfirm() {
                                            AppOperationUtil.uninstallApp(app, activity);
                                            if(openListener != null) openListener.onDelete();
                                        }
                                    }, new String[]{"该应用已被管理员删除，是否卸载？"});
                                }else{
                                    PreferenceUtil.getInstance(activity).saveCacheUser("AppLastOpenTimeResult_"+app.getId(),"2");
                                }
                            }
                        } else {
                            // A result other than "1" is only logged, and the open ends without a
                            // failure callback; the refusal is not kept, so the next open asks again.
                            SeuLogUtil.error(this.toString(), response.getString("reason"));
                            PreferenceUtil.getInstance(activity).saveCacheUser("AppLastOpenTime_"+app.getId(), 0L);
                        }
                    } catch (JSONException e) {
                        // A missing result, data or reason field, or data that is not an object
                        // when longer than one character, lands here and reports failure.
                        isOpening = false;
                        if (openListener != null) openListener.onOpenFailure();
                        SeuLogUtil.error(e);
                    }
                }
                // Cleared on every success call, including a null response.
                isOpening = false;
                super.onSuccess(statusCode, headers, response);
            }

			@Override
			public void onFinish() {
				super.onFinish();
			}

            @Override
            public void onCancel() {
                // The listener treats a cancelled request as a failure.
                isOpening = false;
                if (openListener != null) openListener.onOpenFailure();
                super.onCancel();
            }
        });
    }

    /**
     * Creates one UserComponent per Component stored for the app, each with fixed set to 0,
     * through AppOperationUtil.
     */
    private static void createCurrentUserCom(long appId){
    	List<Component> coms = null;
    	coms = ComponetAppOpenUtil.queryAllComponent(appId);
    	for(Component com : coms){
    		UserComponent uCom = new UserComponent(com);
    		uCom.setFixed(0);
    		AppOperationUtil.createUserCom(uCom);
    	}
    }
    
    /**
     * Returns the Component rows whose appId matches; after a database error the list stays null.
     */
    private static List<Component> queryAllComponent(long appId){
    	Dao<Component, Long> comDao;
    	List<Component> list = null;
		try {
			comDao = ComponetAppOpenUtil.getHelper().getComponentDao();
			list = comDao.queryBuilder().where().eq("appId", appId).query();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
    	return list;
    }
    
    /**
     * Keeps the DBHelper built from the application context on first use and returns it
     * afterwards.
     */
    private static DBHelper getHelper() {  
          if (dbHelper == null) {  
              dbHelper = DBHelper.getInstance(SeuMobileUtil.getContext());  
          }  
          return dbHelper;  
    }
    
}
