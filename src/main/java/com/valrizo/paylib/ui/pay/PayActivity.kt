/*
 * Runs the payment screen for one order. It reads the order id from the launching intent, asks the
 * view model for the price breakdown and fills the views from the returned JSON. Pressing pay
 * passes the checked radio button to the view model. Its payState reply either shows an error or
 * starts a prepayment request, whose reply goes to Alipay through AuthUtil or to WeChat through
 * WxLogin, depending on the checked button. Alipay outcomes come back through the handler, which
 * opens WXPayEntryActivity and closes this screen. Coupon events from EventBus fetch the breakdown
 * again, which refreshes totalMoney, the amount every payment path uses.
 */
package com.valrizo.paylib.ui.pay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.alipay.sdk.app.PayTask
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.ToolbarHelper
import com.valrizo.paylib.AuthUtil
import com.valrizo.paylib.R
import com.valrizo.paylib.bean.PayInfo
import com.valrizo.paylib.bean.PayResult
import com.valrizo.paylib.bean.PayState
import com.valrizo.paylib.bean.PrePayInfo
import com.valrizo.paylib.factory.ViewModelFactory
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.orhanobut.logger.Logger
import com.wl.recycling.bean.CouponBean
import com.wl.recycling.wxapi.WXPayEntryActivity
import com.wl.recycling.wxapi.WxLogin
import kotlinx.android.synthetic.main.pay_activity_pay.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 支付页面
 */
@Route(path = "/pay/pay")
class PayActivity : BaseActivity(), View.OnClickListener {
    private lateinit var viewModel: PayViewModel
    /**
     * Stays empty until onCreate reads the extra; every view model request and every result intent
     * carries it.
     */
    private var orderId: String = ""
    /**
     * Payable amount from the latest breakdown; it stays 0 until the first one arrives, and it
     * goes into prepayment requests and result details.
     */
    private var totalMoney: Float = 0f
    private var tradeNumber: String = ""


    /**
     * Formats each amount to two decimals, e.g. a totalPrice of 12.5 shows the button as
     * 支付（12.50元）; a null breakdown leaves the views and fields untouched.
     */
    private fun initPayInfo(data: PayInfo?) {
        if (data == null) return
        tv_basis.text = String.format("%.2f", data.firstWeighPrice)
        tv_total_weight.text = String.format("续重服务费（总重：%.2fkg）", data.totalWeigh)
        tv_continued_heavy.text = String.format("%.2f", data.continueWeighPrice)
        tv_total_money.text = String.format("合计：%.2f", data.oldTotalPrice)
        btn_pay.text = String.format("支付（%.2f元）", data.totalPrice)
        // With a zero discount the coupon label is left as it was, for example the text onEvent
        // set.
        if (data.freeCouponPrice > 0) {
            tv_coupons.text = "-${data.freeCouponPrice}"
            tv_coupons.setTextColor(Color.RED)
        }
        // The button and totalMoney use totalPrice, while the summary row above shows
        // oldTotalPrice.
        totalMoney = data.totalPrice
        tradeNumber = data.tradeNumber
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WxLogin.initWx(this)
        setContentView(R.layout.pay_activity_pay)
        val tempOrderId = intent.getStringExtra("orderId")
        // finish() does not return from onCreate, so the view model and views are still set up,
        // and getPayInfo is called with orderId empty.
        if (TextUtils.isEmpty(tempOrderId)) {
            this@PayActivity.toast("数据异常，请你稍后重试！")
            finish()
        } else {
            orderId = tempOrderId
        }
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(PayViewModel::class.java)
        initViews()
    }


    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        ToolbarHelper.addMiddleTitle(this, "支付", Color.BLACK, toolbar)
        //初始化
        loadingView = XPopup.Builder(this).asLoading()
        aliRunnable = initAliPay("")
        tv_coupons.setOnClickListener(this)
        btn_pay.setOnClickListener(this)
        // Observers are attached before the first getPayInfo call so that its reply is handled.
        initData()
        loadingView.show()
        viewModel.getPayInfo(orderId)
    }

    /**
     * 监听数据变化
     */
    private fun initData() {
        //监听用户选择要支付的方式
        viewModel.payState.observe(this, Observer {
            // An error resource id hides the spinner and shows the message. Otherwise payType is
            // taken as non-null and sent with totalMoney to fetch prepayment parameters, and the
            // spinner stays up until that reply.
            if (it!!.payError != null) {
                loadingView.dismiss()
                it.payError?.let { idRes ->
                    toast(getString(idRes))
                }
            } else {
                viewModel.getPrepaymentInfo(orderId, payType = it.payType!!, totalMoney = totalMoney)
            }
        })
        //监听获取支付信息
        viewModel.payInfo.observe(this, Observer {
            loadingView.dismiss()
            // The success payload is parsed into PayInfo with Gson before it fills the views.
            if (it is Result.Success) {
                val data = Gson().fromJson(
                    it.data,
                    PayInfo::class.java
                )
                initPayInfo(data)
            } else if (it is Result.Failure) {
                toast(it.msg)
            }
        })
        //监听获取支付参数
        viewModel.prepaymentInfo.observe(this, Observer {
            if (it is Result.Success) {
                loadingView.dismiss()
                // The provider is read again from the radio group here rather than from payType.
                when (rg_pay.checkedRadioButtonId) {
                    R.id.rb_ali -> {
                        // An empty Alipay body only hides the spinner; otherwise the order string
                        // goes to AuthUtil.payAli with this handler and PAY_FLAG_ALI, so the
                        // outcome returns to handleMessage.
                        if (!TextUtils.isEmpty(it.data.getAliPayResponse().getBody())) {
                            val orderInfo = it.data.getAliPayResponse().getBody()
                            AuthUtil.payAli(this@PayActivity, orderInfo, PAY_FLAG_ALI, handler)
                        }
                    }
                    R.id.rb_wx -> {
                        // orderId and totalMoney are packed as JSON and passed as the last
                        // argument of WxLogin.pay, after the six signed WeChat fields.
                        val extData = HashMap<String, Any>()
                        extData["orderId"] = orderId
                        extData["totalMoney"] = totalMoney
                        WxLogin.pay(
                            it.data.getWechatPayResponse().appId,
                            it.data.getWechatPayResponse().partnerId,
                            it.data.getWechatPayResponse().prepayId,
                            it.data.getWechatPayResponse().nonceStr,
                            it.data.getWechatPayResponse().timeStamp,
                            it.data.getWechatPayResponse().sign,
                            Gson().toJson(extData)
                        )
                    }
                }
            } else if (it is Result.Failure) {
                loadingView.dismiss()
                toast(it.msg)
            } else {
                // Any other Result variant only hides the spinner.
                loadingView.dismiss()
            }
        })
        //监听模拟支付
        viewModel.testPay.observe(this, Observer {
            // Both outcomes open WXPayEntryActivity with orderId, a result flag and a detail line
            // naming the provider and amount; unlike the handler path, this screen stays open.
            loadingView.dismiss()
            if (it is Result.Success) {
                val intent = Intent(this, WXPayEntryActivity::class.java)
                intent.putExtra("result", true)
                intent.putExtra("orderId", orderId)
                when (rg_pay.checkedRadioButtonId) {
                    R.id.rb_ali -> intent.putExtra("detail", "支付宝支付：$totalMoney")
                    R.id.rb_wx -> intent.putExtra("detail", "微信支付：$totalMoney")
                }
                startActivity(intent)
            } else if (it is Result.Failure) {
                val intent = Intent(this, WXPayEntryActivity::class.java)
                intent.putExtra("result", false)
                intent.putExtra("orderId", orderId)
                when (rg_pay.checkedRadioButtonId) {
                    R.id.rb_ali -> intent.putExtra("detail", "支付宝支付：$totalMoney")
                    R.id.rb_wx -> intent.putExtra("detail", "微信支付：$totalMoney")
                }
                startActivity(intent)
            }
        })

    }


    override fun onClick(view: View) {
        when (view.id) {
            // The chosen coupon comes back as a CouponBean event delivered to onEvent.
            R.id.tv_coupons -> {
                //选择优惠劵
                ARouter.getInstance().build("/app/coupons/choose").navigation()
            }
            R.id.btn_pay -> {
                // This spinner is hidden by a payState error or by the prepaymentInfo reply.
                loadingView.show()
                //调起支付
                viewModel.choicePayType(rg_pay.checkedRadioButtonId)
            }
        }
    }


    //支付宝
    private fun initAliPay(orderInfo: String): Runnable {
        // The Runnable runs the blocking PayTask.payV2 call with the captured order string and
        // posts the raw result map to handler under PAY_FLAG_ALI.
        return Runnable {
            val payTask = PayTask(this)
            val result = payTask.payV2(orderInfo, true)
            val msg = Message()
            msg.what = PAY_FLAG_ALI

            msg.obj = result
            handler.sendMessage(msg)
        }
    }

    /**
     * Created with the no-argument Handler constructor while the activity is built, so it is bound
     * to the main thread's looper and handleMessage can touch views and start activities.
     */
    private var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                PAY_FLAG_ALI -> {
                    // The result map is wrapped in PayResult. Any status other than the success
                    // code gives result false; both branches send the same detail and orderId and
                    // then finish this screen.
                    @Suppress("UNCHECKED_CAST")
                    val aliPayResult = PayResult(msg.obj as Map<String, String>)
                    //支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    val resultStatus = aliPayResult.resultStatus
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals("9000", resultStatus)) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        val intent = Intent(this@PayActivity, WXPayEntryActivity::class.java)
                        intent.putExtra("result", true)
                        intent.putExtra("detail", "支付宝支付：$totalMoney")
                        intent.putExtra("orderId", orderId)
                        startActivity(intent)
                        finish()
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        val intent = Intent(this@PayActivity, WXPayEntryActivity::class.java)
                        intent.putExtra("result", false)
                        intent.putExtra("detail", "支付宝支付：$totalMoney")
                        intent.putExtra("orderId", orderId)
                        startActivity(intent)
                        finish()
                    }
                }
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The Up arrow finishes the screen; every item still reaches the superclass.
        when (item!!.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }


    private var aliRunnable: Runnable? = null

    /**
     * Assigned in initViews; any use before that throws.
     */
    private lateinit var loadingView: LoadingPopupView


    /**
     * 接受优惠劵信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    fun onEvent(couponBean: CouponBean) {
        // A coupon with an id fetches the breakdown with that id and shows its value at once. An
        // empty id clears the choice, fetches without a coupon and restores the default label.
        // Either reply then resets totalMoney through initPayInfo.
        Logger.d("接受到优惠券")
        if (!TextUtils.isEmpty(couponBean.id)) {
            viewModel.getPayInfo(orderId, couponBean.id)
            tv_coupons.text = "-${couponBean.couponValue}"
            tv_coupons.setTextColor(Color.RED)
        } else {
            viewModel.getPayInfo(orderId)
            tv_coupons.text = "选择优惠券"
            tv_coupons.setTextColor(Color.parseColor("#333333"))
        }
    }

    override fun onStart() {
        super.onStart()
        // The isRegistered check is needed because onStart runs each time the screen returns.
        // Registration lasts until onDestroy, so a coupon picked on the next screen still arrives.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        //解除绑定eventbus事件
        if (EventBus.getDefault().isRegistered(this)) {
            // Guarded the same way so a second unregister is never attempted.
            EventBus.getDefault().unregister(this)
        }
    }


    companion object {
        /**
         * Tags Alipay result messages so handleMessage can tell them apart.
         */
        const val PAY_FLAG_ALI = 1
        const val PAY_FLAG_WX = 2
    }
}
