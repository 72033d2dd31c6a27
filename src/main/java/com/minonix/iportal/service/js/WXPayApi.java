/*
 * An activity that performs a WeChat payment for page script. onCreate takes the JS callback from
 * ParameterPipe using the "jsKey" extra, parses the "payReq" JSON extra, lower-cases its keys and
 * sends a PayReq through IWXAPI. Replies come back through handleIntent into onResp, which reports
 * to the callback and finishes the activity. If the WeChat app is not installed, a failure Result
 * is sent at once and the activity finishes. The screen is an empty layout with the action bar
 * hidden.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.SeuUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WXPayApi extends SudyActivity implements IWXAPIEventHandler {

    private IWXAPI api;
    private JsCall.Callback callback;

    @Override
    protected void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        String payReq = "";
        if (getIntent() != null && getIntent().getExtras() != null) {
            String key = (String) getIntent().getExtras().get("jsKey");
            if (key != null) {
                // This callback is the only route back to the page; both the not-installed branch
                // and onResp send their Result through it.
                callback = (JsCall.Callback) ParameterPipe.takeParam(key);
            }
            payReq = getIntent().getExtras().getString("payReq");
        }
        setContentView(R.layout.activity_empty);
        SeuUtil.hideActionBar(this);

        JSONObject newpayReq = JSON.parseObject(payReq);
        Map<String,Object> newpayHashMap = new HashMap<>();

        // normalise keys to lower case
        Set<String> keySet = newpayReq.keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Lower-casing lets callers send "appId", "AppId" or "appid" alike. If two keys differ
            // only in case, the one iterated last wins. All lookups below use lower-case names.
            String KEY = key.toLowerCase();
            newpayHashMap.put(KEY, newpayReq.getString(key));
        }
        newpayReq = new JSONObject(newpayHashMap);

        String appId = newpayReq.getString("appid");
        api = WXAPIFactory.createWXAPI(this, appId);
        api.handleIntent(getIntent(), this);
        if (api.isWXAppInstalled()) {
            PayReq req = new PayReq();
            req.appId = appId;
            req.partnerId = newpayReq.getString("partnerid");
            req.prepayId = newpayReq.getString("prepayid");
            req.nonceStr = newpayReq.getString("noncestr");
            req.timeStamp = newpayReq.getString("timestamp");
            // The package value is accepted under "packagevalue" or "package", and "packagevalue"
            // is preferred when both are present.
            req.packageValue = newpayReq.getString("packagevalue") == null ?
                    newpayReq.getString("package") : newpayReq.getString("packagevalue");

            req.sign = newpayReq.getString("sign");
            req.extData = "app data";
            api.registerApp(appId);
            api.sendReq(req);
        } else {
            JsCall.Result result = new JsCall.Result(0, "微信应用未安装", null);
            callback.sendResult(result);
            finish();
        }
    }

    //从微信返回应用程序的时候，会回到onNewIntent
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the intent that came back, before handleIntent
        // routes it to onReq or onResp.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    //下面这两个方法是实现接口IWXAPIEventHandler中的方法
    @Override
    public void onReq(BaseReq req) {
        Log.e("GG", "微信" + req);
    }

    @Override
    public void onResp(BaseResp resp) {
        // The whole response is serialised to JSON so the page receives every field of resp.
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(resp));
        // 5 is the pay response type
        if (resp.getType() == 5) {
            // errCode 0 sends code 1 with the response as data. Any other errCode sends code 0
            // with the JSON text as both message and data. Responses of other types leave the
            // activity open.
            if (resp.errCode == 0) {
                JsCall.Result temp1 = new JsCall.Result(1, "", jsonObject);
                callback.sendResult(temp1);
            } else {
                JsCall.Result temp1 = new JsCall.Result(0, jsonObject.toString(), jsonObject);
                callback.sendResult(temp1);
            }
            finish();
        }
    }
}
