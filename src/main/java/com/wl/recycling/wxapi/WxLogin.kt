/*
 * Keeps one WeChat API handle in a singleton and sends login and pay requests through it. initWx
 * must run first. Until then api is null, so loginWx and pay send nothing and report no error.
 */
package com.wl.recycling.wxapi

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信登录与支付：请求经微信SDK发给微信，微信的应答由 WXEntryActivity / WXPayEntryActivity 接收。
 */
object WxLogin {

    /**
     * Null until initWx runs, and replaced on each later call.
     */
    private var api: IWXAPI? = null

    fun initWx(context: Context) {
        // Uses the application context, so the singleton never holds on to an Activity.
        api = WXAPIFactory.createWXAPI(context.applicationContext, WxData.WEIXIN_APP_ID, true)
        api?.registerApp(WxData.WEIXIN_APP_ID)
    }

    fun loginWx() {
        val req = SendAuth.Req()
        req.scope = WxData.SCOPE
        req.state = WxData.STATE
        api?.sendReq(req)
    }

    fun pay(appId: String, partnerId: String, prepayId: String, nonceStr: String, timeStamp: String, sign: String, extData: String) {
        val req = PayReq()
        req.appId = appId
        req.partnerId = partnerId
        req.prepayId = prepayId
        // The package value is fixed to the literal the WeChat pay request expects, not taken from
        // the server.
        req.packageValue = "Sign=WXPay"
        req.nonceStr = nonceStr
        req.timeStamp = timeStamp
        req.sign = sign
        // extData is echoed back in the WeChat payment answer. The pay result screen reads orderId
        // and totalMoney from it.
        req.extData = extData
        api?.sendReq(req)
    }
}
