/*
 * Shows the result of a WeChat payment and offers follow-up actions. onCreate creates the WeChat
 * API handle and passes the launching intent to it, so a payment response reaches onResp, which
 * takes orderId and the amount from the response's extData and calls setState. initViews then
 * reads launch extras (result, detail, orderId) that can set the screen state directly. setState
 * switches texts, images and visibility between success and failure, and onClick reads btn_01's
 * current label to choose between opening the share sheet and paying again. onNewIntent sends
 * later intents to the same handler.
 */
package com.wl.recycling.wxapi

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.util.StatusBarCompat
import com.valrizo.paylib.R
import com.valrizo.paylib.ui.ShareBottomView
import com.valrizo.paylib.ui.pay.PayActivity
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.orhanobut.logger.Logger
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

class WXPayEntryActivity : BaseActivity(), View.OnClickListener,
    IWXAPIEventHandler {

  private lateinit var api: IWXAPI
  /**
   * Set from extData in onResp or from the "orderId" extra; both button actions in onClick read
   * it.
   */
  private var orderId: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    StatusBarCompat.setStatusBarTranslucent(this)
    setContentView(R.layout.pay_activity_result)
    // handleIntent comes after setContentView because onResp may run here and update views through
    // findViewById.
    api = WXAPIFactory.createWXAPI(this, WxData.WEIXIN_APP_ID, true)
    api.handleIntent(getIntent(), this)
    initViews()
  }

  private fun initViews() {
    findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
    findViewById<Button>(R.id.btn_01).setOnClickListener(this)
    findViewById<Button>(R.id.btn_02).setOnClickListener(this)
    findViewById<ImageView>(R.id.iv_red_envelope).setOnClickListener(this)
    val intent = getIntent()
    val extras = intent.extras
    // The launching intent must carry extras; a missing bundle throws at the !! operator.
    val result =extras!!.getBoolean("result", false)
    val detail = extras.getString("detail")
    // An orderId already taken from extData in onResp is kept rather than replaced by the extra.
    if (TextUtils.isEmpty(orderId)) {
      orderId = extras.getString("orderId")
    }
    if (!TextUtils.isEmpty(detail)) {
      findViewById<TextView>(R.id.tv_detail).setText(detail)
    }
    // getBoolean returns false when the key is absent, so without this check an intent lacking
    // "result" would force the failure state.
    if (extras.containsKey("result")) {
      setState(result)
    }
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // Replacing the stored intent makes later getIntent calls see the newest one.
    setIntent(intent)
    api.handleIntent(intent, this)
  }

  override fun onClick(view: View) {
    when (view.id) {
      R.id.iv_back -> {
        finish()
      }
      R.id.btn_01, R.id.iv_red_envelope -> {
        // The label written by setState decides the action: after setState(false) it reads 重新支付,
        // so a click reopens PayActivity with orderId. iv_red_envelope shares this branch and is
        // visible only in the success state.
        val text = findViewById<Button>(R.id.btn_01).text.toString()
        if ("发红包" == text) {
          XPopup.Builder(this).hasShadowBg(true).asCustom(
              ShareBottomView(this).setTradeId(orderId!!)
          ).show()
        } else if ("重新支付" == text) {
          val intent = Intent(this, PayActivity::class.java)
          Logger.d(orderId)
          intent.putExtra("orderId", orderId)
          startActivity(intent)
          finish()
        }
      }
      R.id.btn_02 -> {
        ARouter.getInstance().build("/app/order/mine").navigation()
        finish()
      }
      else -> {
      }
    }
  }

  /**
   * Each branch sets the same views, so a later call with the other value fully replaces the
   * earlier state.
   */
  fun setState(result: Boolean) {
    if (result) {
      findViewById<TextView>(R.id.tv_result).setText("支付成功")
      findViewById<ImageView>(R.id.iv_bg).setImageResource(R.drawable.pay_ic_success_bg)
      findViewById<ImageView>(R.id.iv_result).setImageResource(R.drawable.pay_ic_success)
      findViewById<Button>(R.id.btn_01).setText("发红包")
      findViewById<Button>(R.id.btn_01).setBackgroundResource(R.drawable.pay_ic_btn_success_1)
      findViewById<Button>(R.id.btn_02).setText("查看订单")
      findViewById<Button>(R.id.btn_02).setBackgroundResource(R.drawable.pay_ic_btn_success_2)
      findViewById<Button>(R.id.btn_02).setTextColor(Color.parseColor("#5FCC71"))
      findViewById<ImageView>(R.id.iv_red_envelope).setVisibility(View.VISIBLE)
      findViewById<TextView>(R.id.tv_01).setVisibility(View.VISIBLE)
      findViewById<TextView>(R.id.tv_tips).setVisibility(View.GONE)
    } else {
      findViewById<TextView>(R.id.tv_result).setText("支付失败")
      findViewById<ImageView>(R.id.iv_bg).setImageResource(R.drawable.pay_ic_failure_bg)
      findViewById<ImageView>(R.id.iv_result).setImageResource(R.drawable.pay_ic_failure)
      findViewById<Button>(R.id.btn_01).setText("重新支付")
      findViewById<Button>(R.id.btn_01).setBackgroundResource(R.drawable.pay_ic_btn_failure_1)
      findViewById<Button>(R.id.btn_02).setText("查看订单")
      findViewById<Button>(R.id.btn_02).setBackgroundResource(R.drawable.pay_ic_btn_failure_2)
      findViewById<Button>(R.id.btn_02).setTextColor(Color.parseColor("#CB5450"))
      findViewById<ImageView>(R.id.iv_red_envelope).setVisibility(View.INVISIBLE)
      findViewById<TextView>(R.id.tv_01).setVisibility(View.INVISIBLE)
      findViewById<TextView>(R.id.tv_tips).setVisibility(View.VISIBLE)
    }
  }

  override fun onReq(baseReq: BaseReq?) {
  }

  // 微信发送的请求将回调到onReq方法
  // 发起支付以及获取到反馈之后的跳转时候会回调到onResp方法
  // app发送消息给微信，处理返回消息的回调
  override fun onResp(resp: BaseResp?) {
    Logger.json(Gson().toJson(resp))
    // The cast assumes every response delivered here is a payment response.
    val extData = (resp as PayResp).extData
    Logger.d(extData)
    if (!TextUtils.isEmpty(extData)) {
      val jsonObject = JSONObject(extData)
      // optDouble yields NaN when the key is missing; extData {"totalMoney":12.5,"orderId":"A1"}
      // shows 微信支付：12.5 and sets orderId to A1.
      val totalMoney = jsonObject.optDouble("totalMoney")
      orderId = jsonObject.optString("orderId")
      findViewById<TextView>(R.id.tv_detail).setText("微信支付：$totalMoney")
    }
    // Only ERR_OK leads to the success state; every other code, listed or not, leads to failure.
    when (resp.errCode) {
      BaseResp.ErrCode.ERR_OK -> {
        // 支付成功
        setState(true)
      }
      BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM -> {
        // 用户取消或一般错误
        setState(false)
      }
      else -> {
        // 其他情况
        setState(false)
      }
    }
  }

}
