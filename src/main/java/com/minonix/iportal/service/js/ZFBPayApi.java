/*
 * An activity that runs an Alipay app payment for page script. onCreate takes the JS callback from
 * ParameterPipe using the "jsKey" extra and reads the order JSON from "payReq". It then
 * lower-cases the keys and starts a background thread that calls PayTask.payV2 with the
 * "orderinfo" value. The blocking payment call posts its result map to mHandler, which reports to
 * the callback and finishes the activity. mHandler also turns SDK_AUTH_FLAG messages into an auth
 * Result.
 */
package com.minonix.iportal.service.js;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.SeuUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ZFBPayApi extends SudyActivity {

    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    private JsCall.Callback callback;

    /**
     * Created on the main thread while the activity is constructed, so handleMessage, callback
     * delivery and finish all run on the UI thread while payV2 blocks the worker thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the raw map returned by payV2; PayResult reads resultStatus and
                    // result from it.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    Log.e(TAG,"handleMessage: 返回的结果--"+resultInfo);
                    Log.e(TAG,"handleMessage: map--"+ (Map<String, String>) msg.obj);

                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        JsCall.Result result = new JsCall.Result(1,new JSONObject((Map) msg.obj).toString(),
                                new JSONObject((Map) msg.obj));
                        callback.sendResult(result);
                        finish();
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        JsCall.Result result = new JsCall.Result(0,new JSONObject((Map) msg.obj).toString(),
                                new JSONObject((Map) msg.obj));
                        callback.sendResult(result);
                        finish();
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功，具体状态码代表含义可参考授权接口文档
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        JsCall.Result result = new JsCall.Result(1,"授权成功",null);
                        callback.sendResult(result);
                        finish();
                    } else {
                        // 其他状态值则为授权失败
                        JsCall.Result result = new JsCall.Result(0,"授权失败",null);
                        callback.sendResult(result);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle saveBundle) {
        // Extras are read before super.onCreate; getIntent already returns the launching intent at
        // this point.
        String payReq = "";
        if (getIntent() != null && getIntent().getExtras() != null) {
            String key = (String) getIntent().getExtras().get("jsKey");
            if (key != null) {
                callback = (JsCall.Callback) ParameterPipe.takeParam(key);
            }
            payReq = getIntent().getExtras().getString("payReq");
        }
        super.onCreate(saveBundle);
        setContentView(R.layout.activity_empty);
        SeuUtil.hideActionBar(this);

        JSONObject newpayReq = JSON.parseObject(payReq);
        Map<String,Object> newpayMap = new HashMap<>();

        // normalise keys to lower case
        Set<String> keySet = newpayReq.keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Lower-casing lets "orderInfo", "OrderInfo" and "orderinfo" all match the lookup in
            // the runnable.
            String KEY = key.toLowerCase();
            newpayMap.put(KEY, newpayReq.getString(key));
        }
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable rebuilds the JSON from the captured lower-cased map, which works
                // because newpayMap is effectively final.
                JSONObject newpayReq = new JSONObject(newpayMap) ;

                PayTask alipay = new PayTask(ZFBPayApi.this.activity);
                String orderInfo = newpayReq.getString("orderinfo");
                // payV2 blocks until the payment flow returns, which is why it runs on its own
                // thread rather than the main one.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // sendMessage hands the result map to mHandler, which handles it on the main
                // thread.
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
