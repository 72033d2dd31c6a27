package cn.edu.zju.iportal.wxapi;

import com.minonix.iportal.service.js.WXPayApi;

/**
 * 微信支付的回调界面：微信SDK要求它位于"应用包名.wxapi.WXPayEntryActivity"。
 * PayCall以extras jsKey、payReq启动它发起支付，微信支付完成后经onNewIntent回到这里，
 * 由WXPayApi把结果交给页面
 */
public class WXPayEntryActivity extends WXPayApi {
}
