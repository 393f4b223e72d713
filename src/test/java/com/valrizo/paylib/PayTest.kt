package com.valrizo.paylib

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.AlipayUser
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.valrizo.common.app.Constant
import com.valrizo.common.cache.ACache
import com.valrizo.paylib.ui.pay.PayActivity
import com.valrizo.userlib.Kit
import com.wl.recycling.wxapi.WXPayEntryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.Addresses
import stubserver.Recycling
import stubserver.StubServer
import stubserver.obj

/** Paying an order, sharing a red envelope, the payment result. */
@RunWith(RobolectricTestRunner::class)
class PayTest {

    @After
    fun close() {
        // Restores the default, where the Alipay user does not pay.
        AlipayUser.pays(false)
        Kit.closeAll()
    }

    /** An order of the logged-in user that the rider has weighed (7 kg: 5.00 + 3.00). */
    private fun weighedOrder(): String {
        // Logs in. The stored token is then reused for direct calls to the stub.
        val u = Kit.login()
        val token = ACache.get(Kit.app.cacheDir).getAsString("token")
        // The address gets a fresh id and belongs to the logged-in user. It is added straight to
        // the stub's list.
        val address = stubserver.Address(StubServer.nextId().toString(), u.id, provName = "北京市", cityName = "北京市",
            distName = "海淀区", detailArea = "中关村大街1号", contactName = "张三", phoneNumber = u.phoneNumber)
        Addresses.list.add(address)
        // Creating the trade needs the token; the reply's data is the new trade id.
        val id = Kit.post("Trade/CreateTrade", obj("addressId" to address.id), token).get("data").asString
        // The stub rider accepts, arrives and weighs 7 kg, which prices the order at 5.00 + 3.00 =
        // 8.00.
        Kit.post("stub/rider/accept", obj("id" to id))
        Kit.post("stub/rider/arrive", obj("id" to id))
        Kit.post("stub/rider/weigh", obj("id" to id, "weight" to 7))
        return id
    }

    private fun pay(id: String): PayActivity {
        val p = Kit.route("/pay/pay", PayActivity::class.java, Bundle().apply { putString("orderId", id) })
        // The button shows 8.00 only after the order's prices have loaded.
        Kit.waitUntil("prices") { p.findViewById<Button>(R.id.btn_pay).text.toString() == "支付（8.00元）" }
        return p
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun payingWithAlipayShowsTheResultTheUserGave() {
        // Opened without an orderId, the pay screen shows a toast and finishes.
        val missing = Kit.open(PayActivity::class.java)
        assertTrue(ShadowToast.showedToast("数据异常，请你稍后重试！"))
        assertTrue(missing.isFinishing)

        val id = weighedOrder()
        var p = pay(id)
        assertEquals("合计：8.00", text(p, R.id.tv_total_money))
        // With no pay method checked, paying only shows a toast.
        p.findViewById<View>(R.id.btn_pay).performClick()
        assertEquals("请选择支付方式", Kit.toast())

        p.findViewById<RadioButton>(R.id.rb_ali).isChecked = true
        p.findViewById<View>(R.id.btn_pay).performClick()
        // The Alipay result is shown on WXPayEntryActivity, which the pay screen starts before
        // finishing.
        var result = Kit.open(WXPayEntryActivity::class.java, Kit.started(WXPayEntryActivity::class.java))
        assertEquals("支付失败", text(result, R.id.tv_result))
        assertEquals("支付宝支付：8.0", text(result, R.id.tv_detail))
        assertTrue(p.isFinishing)

        AlipayUser.pays(true)
        // On failure, btn_01 opens the pay screen again for the same order.
        result.findViewById<View>(R.id.btn_01).performClick()
        p = Kit.next(PayActivity::class.java)
        Kit.waitUntil("prices") { p.findViewById<Button>(R.id.btn_pay).text.toString() == "支付（8.00元）" }
        p.findViewById<RadioButton>(R.id.rb_ali).isChecked = true
        p.findViewById<View>(R.id.btn_pay).performClick()
        result = Kit.open(WXPayEntryActivity::class.java, Kit.started(WXPayEntryActivity::class.java))
        assertEquals("支付成功", text(result, R.id.tv_result))
        // A paid Alipay order is stored with payType 0.
        assertEquals(0, Recycling.trades.single { it.id == id }.payType)
    }

    @Test
    fun couponLowersThePriceAndWeChatPayIsPrepared() {
        val id = weighedOrder()
        val p = pay(id)
        // The coupon chooser is started by class name from the pay screen.
        p.findViewById<View>(R.id.tv_coupons).performClick()
        val chooser = Kit.open(Class.forName("com.wl.recycling.ui.coupons.ChooseCouponActivity") as Class<Activity>,
            Kit.started("com.wl.recycling.ui.coupons.ChooseCouponActivity"))
        val rv = chooser.findViewById<RecyclerView>(R.id.recyclerView)
        Kit.waitUntil("coupons") { Kit.rows(chooser, rv).any { Kit.rowText(it).contains("回收立减券") } }
        Kit.clickRow(chooser, rv, "回收立减券")
        // The 1.0 recycling coupon lowers 8.00 to 7.00, and the coupon line shows -1.0.
        Kit.waitUntil("discounted price") { p.findViewById<Button>(R.id.btn_pay).text.toString() == "支付（7.00元）" }
        assertEquals("-1.0", text(p, R.id.tv_coupons))

        p.findViewById<RadioButton>(R.id.rb_wx).isChecked = true
        p.findViewById<View>(R.id.btn_pay).performClick()
        val order = Recycling.trades.single { it.id == id }
        // The WeChat prepay request is asynchronous. It sets payType 1 and the discounted amount
        // 7.0.
        Kit.waitUntil("WeChat prepay") { order.payType == 1 }
        assertEquals(7.0f, order.payAmount)
    }

    private fun weChatAnswer(errCode: Int, orderId: String): WXPayEntryActivity {
        // extData is JSON with orderId and totalMoney 7.5, which the result screen reads back.
        val resp = PayResp().apply {
            this.errCode = errCode
            extData = "{\"orderId\":\"$orderId\",\"totalMoney\":7.5}"
        }
        return Kit.open(WXPayEntryActivity::class.java, Kit.wxAnswer(WXPayEntryActivity::class.java, resp))
    }

    @Test
    fun weChatPaymentResultOffersTheNextSteps() {
        val ok = weChatAnswer(BaseResp.ErrCode.ERR_OK, "A1")
        assertEquals("支付成功", text(ok, R.id.tv_result))
        // The amount shown comes from extData's totalMoney, not from the order.
        assertEquals("微信支付：7.5", text(ok, R.id.tv_detail))
        assertEquals(listOf("发红包", "查看订单"), listOf(text(ok, R.id.btn_01), text(ok, R.id.btn_02)))
        // btn_02 opens the order list. Kit.started checks that this activity was launched.
        ok.findViewById<View>(R.id.btn_02).performClick()
        Kit.started("com.wl.recycling.ui.order.MyOrderActivity")

        val failed = weChatAnswer(BaseResp.ErrCode.ERR_USER_CANCEL, "A2")
        assertEquals("支付失败", text(failed, R.id.tv_result))
        // On failure, the tips line is shown.
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.tv_tips).visibility)
        failed.findViewById<View>(R.id.btn_01).performClick()
        // The retry carries the orderId taken from extData.
        assertEquals("A2", Kit.started(PayActivity::class.java).getStringExtra("orderId"))
    }

    @Test
    fun redEnvelopeIsSharedWithItsOrderLink() {
        val ok = weChatAnswer(BaseResp.ErrCode.ERR_OK, "A3")
        // The shared link is HOST plus the share page, with tradeId taken from extData.
        val link = Constant.HOST + "share/index.html?tradeId=A3"
        for (target in listOf("微信朋友", "朋友圈")) {
            ok.findViewById<View>(R.id.btn_01).performClick()
            // btn_01 opens a share panel. The target's label sits two levels inside the grid
            // RecyclerView.
            val grid = Kit.texts(ok, target).single().parent.parent as RecyclerView
            Kit.clickRow(ok, grid, target)
            val started = shadowOf(Kit.app).nextStartedActivity
            // The share intent may come wrapped in a chooser, so it is unwrapped before checking.
            val share = if (started.action == Intent.ACTION_CHOOSER) started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! else started
            assertEquals(Intent.ACTION_SEND, share.action)
            assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT))
            // Choosing a target closes the panel, so the next loop pass can open it again.
            assertTrue(Kit.texts(ok, target).isEmpty())
        }
    }
}
