package com.wl.recycling.wxapi

/**
 * Android—微信终端开发者 配置类
 */
object WxData {

    //AppID(应用ID)
    val WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID"

    //AppSecret: not shipped in the client. The app's server keeps it and exchanges the login
    //code for the user's info (SystemCommon/WechatAppGetUserInfo).
    val APP_SECRET = ""

    //用于保持请求和回调的状态，授权请求或原样带回
    val STATE = "wechat_sdk_demo_test"

    //应用授权作用域
    //获取用户个人信息
    val SCOPE = "snsapi_userinfo"


}
