/*
 * Read-only holder pairing the Alipay order string with the six WeChat Pay request fields.
 */
package com.valrizo.paylib.bean

/**
 * 预支付信息：支付宝的订单串（aliPayResponse.body）或微信支付参数（wechatPayResponse）。
 */
class PrePayInfo(
    private val aliPayResponse: AliPayResponse,
    private val wechatPayResponse: WechatPayResponse
) {
    fun getAliPayResponse(): AliPayResponse = aliPayResponse

    fun getWechatPayResponse(): WechatPayResponse = wechatPayResponse

    class AliPayResponse(private val body: String) {
        fun getBody(): String = body
    }

    /**
     * A data class, so two parameter sets with equal fields compare equal.
     */
    data class WechatPayResponse(
        val appId: String,
        val partnerId: String,
        val prepayId: String,
        val nonceStr: String,
        val timeStamp: String,
        val sign: String
    )
}
