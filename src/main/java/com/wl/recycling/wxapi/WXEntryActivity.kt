/*
 * Receives results from the WeChat SDK: onCreate and onNewIntent hand the intent to
 * IWXAPI.handleIntent, which calls back onResp. A successful SendAuth response whose state equals
 * WxData.STATE has its code posted as a String on the default EventBus. Denial and cancellation
 * show a toast, and every path through onResp finishes the activity. The class also holds an
 * OkHttp chain that turns a code into an access token and openid, fetches the user info with them
 * and posts a WxUserInfo on EventBus.
 */
package com.wl.recycling.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast

import com.valrizo.common.net.NetWorkManager
import com.valrizo.paylib.bean.WxAuth
import com.valrizo.paylib.bean.WxUserInfo
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Set in onCreate; onNewIntent relies on that having run first.
     */
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The third argument asks the SDK to check the app signature.
        api = WXAPIFactory.createWXAPI(this, WxData.WEIXIN_APP_ID, true)
        api.handleIntent(intent, this)
    }

    // 微信发送的请求将回调到onReq方法
    override fun onReq(req: BaseReq) {}


    /**
     * When the running instance gets another intent, setIntent keeps getIntent current and
     * handleIntent dispatches the new result to onResp.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onResp(baseResp: BaseResp) {
        when (baseResp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                when (baseResp) {
                    is SendAuth.Resp -> {
                        var code = baseResp.code
                        // Equality check of the returned state against WxData.STATE; a response
                        // carrying any other state is dropped without posting.
                        when (WxData.STATE) {
                            baseResp.state -> {
                                //发送授权码
                                EventBus.getDefault().post(code)

                                finish()
                            }
                            else -> finish()
                        }
                    }
                    else -> finish()
                }
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                Toast.makeText(this, "用户拒绝授权", Toast.LENGTH_SHORT).show()
                finish()
            }
            BaseResp
                    .ErrCode
                    .ERR_USER_CANCEL -> {
                Toast.makeText(this, "用户取消授权", Toast.LENGTH_SHORT).show()
                finish()
            }
            else -> finish()
        }
    }

    // Needs the app secret, which the client does not hold (WxData.APP_SECRET): the login screens
    // send the code to the app's server, which does this exchange.
    private fun getWXAuth(code: String) {
        // getHttpClient may return null, in which case the safe calls skip the request entirely.
        val call = NetWorkManager.getHttpClient()?.newCall(
                Request.Builder().url("https://api.weixin.qq.com/sns/oauth2/access_token?appid=${WxData.WEIXIN_APP_ID}&secret=${WxData.APP_SECRET}&code=$code&grant_type=authorization_code")
                        .get().build()
        )
        call?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                call.cancel()
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing body throws on OkHttp's callback thread, while an empty body skips the
                // user-info request.
                val result = response.body()?.string() ?: throw NullPointerException()
                if (!TextUtils.isEmpty(result)) {
                    // The access_token and openid parsed from the JSON become the query of the
                    // userinfo URL.
                    val wxAuth = Gson().fromJson<WxAuth>(result, WxAuth::class.java)
                    val accessToken = wxAuth.access_token//获取的接口的凭证

                    val openid = wxAuth.openid   //微信ID标识

                    val path = "https://api.weixin.qq.com/sns/userinfo?access_token=$accessToken&openid=$openid"
                    getWXUserInfo(path)
                }
                if (!call.isCanceled) {
                    call.cancel()
                }
            }
        })
    }

    /**
     * Second step of the chain: GETs the URL, parses WxUserInfo, posts it on EventBus and finishes
     * the activity, all from the OkHttp callback.
     */
    private fun getWXUserInfo(path: String) {
        val call = NetWorkManager.getHttpClient()?.newCall(
                Request.Builder().url(path)
                        .get().build()
        )
        call?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                call.cancel()
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                // TextUtils.isEmpty treats a null body like an empty one, so nothing is posted and
                // the activity stays open.
                val result = response.body()?.string()
                Logger.d(result)
                if (!TextUtils.isEmpty(result)) {
                    val wxUserInfo = Gson().fromJson<WxUserInfo>(result, WxUserInfo::class.java)
                    //发送用户信息（昵称、头像）
                    EventBus.getDefault().post(wxUserInfo)
                    finish()
                }
            }
        })
    }

}
