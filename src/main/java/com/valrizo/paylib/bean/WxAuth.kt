package com.valrizo.paylib.bean

/**
 * 微信 oauth2/access_token 的应答
 */
data class WxAuth(
    val access_token: String,
    val openid: String
)
