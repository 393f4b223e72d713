/*
 * Drives the recycling app's coupon, paid-order selection and invoice screens under Robolectric
 * against the stub server, with DeviceGeocoder answering for the device geocoder. Each test signs
 * in a fresh user through Rec.login and sets up server state either with api calls, as another
 * session would make them, or by adding records to Recycling's lists directly. It then opens
 * screens from the launcher or with Robolectric.buildActivity and checks adapter data, view texts,
 * toasts and the records the server keeps. Server answers come in on other threads, so every check
 * that depends on them goes through waitFor. addressAndApply and elevenCoupons are the steps that
 * several tests share.
 */
package com.wl.recycling

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valrizo.userlib.ui.address.AddressActivity
import com.wl.recycling.Rec.api
import com.wl.recycling.Rec.assertShows
import com.wl.recycling.Rec.assertToast
import com.wl.recycling.Rec.text
import com.wl.recycling.Rec.visible
import com.wl.recycling.Rec.waitFor
import com.wl.recycling.bean.CouponBean
import com.wl.recycling.bean.InvoiceBean
import com.wl.recycling.bean.OrderInfo
import com.wl.recycling.ui.coupons.ChooseCouponActivity
import com.wl.recycling.ui.coupons.CouponsActivity
import com.wl.recycling.ui.invoice.ApplyInvoiceActivity
import com.wl.recycling.ui.invoice.InvoiceDetailActivity
import com.wl.recycling.ui.invoice.InvoiceListActivity
import com.wl.recycling.ui.invoice.SelectedOrderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.RecCoupon
import stubserver.Recycling
import stubserver.StubServer

/** The coupon lists, invoicing paid orders (company and personal). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceGeocoder::class])
class RecyclingCouponInvoiceTest {

    @Test
    fun couponsAreListedAsUnusedUsedAndExpired() {
        val (u, token) = Rec.login()
        // The unused coupons (couponState 1) are read only to find the id of the 回收立减券 coupon,
        // which the next line spends on a paid order so that it moves to the second, used tab.
        val mine = api("Trade/GetCouponDetailList", token, """{"couponState":1}""").asJsonArray.map { it.asJsonObject }
        Rec.paid(u, token, mine.single { it.get("couponName").asString == "回收立减券" }.get("id").asString)
        Rec.centerItem(Rec.launcher(), "我的礼券")
        val coupons = Rec.next<CouponsActivity>()

        listOf(R.id.tv_01 to "新人上门券", R.id.tv_02 to "回收立减券", R.id.tv_03 to "五一活动券").forEach { (tab, name) ->
            coupons.findViewById<View>(tab).performClick()
            // The tab's fragment is shown after the click has been handled, so the test waits for
            // a visible, resumed one; the next line's single also needs exactly one fragment to be
            // visible.
            waitFor("tab $name") { coupons.supportFragmentManager.fragments.any { !it.isHidden && it.isResumed } }
            val rv = coupons.supportFragmentManager.fragments.single { !it.isHidden }.requireView()
                .findViewById<RecyclerView>(R.id.recyclerView)
            waitFor("coupons of $name") { Rec.data<CouponBean>(rv).isNotEmpty() }
            // Each tab must hold exactly its one coupon: 新人上门券 unused, 回收立减券 used, 五一活动券 expired.
            assertEquals(listOf(name), Rec.data<CouponBean>(rv).map { it.couponName })
            assertTrue(coupons.findViewById<View>(tab).isSelected)
        }
        // The loop ends on the third tab, so these are the texts of the expired coupon's row;
        // clicking tv_01 then brings back the unused one.
        assertShows(coupons, "已过期", "使用期限：2020-05-01至2020-05-31", "2.0")
        coupons.findViewById<View>(R.id.tv_01).performClick()
        assertShows(coupons, "未使用", "使用期限：2020-05-01至2099-12-31", "满10元可用")
    }

    @Test
    fun paidOrdersAreInvoicedAndTheInvoiceFollowsItsMailing() {
        val (u, token) = Rec.login()
        val first = Rec.paid(u, token)
        val second = Rec.paid(u, token)
        // A weighed but unpaid order (state 30), which must not be offered for invoicing.
        Rec.order(u, token, 30)
        Rec.centerItem(Rec.launcher(), "发票申请")
        val invoices = Rec.next<InvoiceListActivity>()
        waitFor("no invoices") { !invoices.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }
        assertTrue(Rec.data<InvoiceBean>(invoices.findViewById(R.id.recyclerView)).isEmpty())

        invoices.findViewById<View>(R.id.btn_application).performClick()
        val select = Rec.next<SelectedOrderActivity>()
        val orders = select.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("paid orders") { Rec.data<OrderInfo>(orders).isNotEmpty() }
        // Only the two paid orders are listed, newest first.
        assertEquals(listOf(second, first), Rec.data<OrderInfo>(orders).map { it.id })
        select.findViewById<View>(R.id.btn_next).performClick()
        assertToast("请您选择需要开票的订单")
        // With nothing selected, next only shows a toast and starts no activity.
        assertNull(Rec.nextName())

        select.findViewById<View>(R.id.cb_all).performClick()
        select.findViewById<View>(R.id.btn_next).performClick()
        val apply = Rec.next<ApplyInvoiceActivity>()
        // The amount is the sum of the selected orders: two paid orders of 12.5 each give 25.0.
        assertEquals("25.0元", text(apply, R.id.et_money))
        apply.findViewById<View>(R.id.rb_company).performClick()
        apply.findViewById<EditText>(R.id.et_top).setText("海淀绿色科技有限公司")
        apply.findViewById<View>(R.id.btn_apply).performClick()
        assertToast("请您填写税号")
        apply.findViewById<EditText>(R.id.et_tax_number).setText("91110108MA01ABCD2X")
        apply.findViewById<View>(R.id.btn_apply).performClick()
        // The tax number is checked before the address, so the address is picked only after both
        // earlier toasts have been seen.
        assertToast("请您填写收货地址")

        addressAndApply(apply)
        val back = Rec.nextIntent()
        assertEquals(SelectedOrderActivity::class.java.name, back.component!!.className)
        // The app returns to the order selection with CLEAR_TOP, which removes the apply screen
        // stacked above it.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        val invoice = Recycling.invoices.single { it.userId == u.id }
        assertEquals(listOf("25.00", "海淀绿色科技有限公司", "91110108MA01ABCD2X", "$second,$first"),
            listOf(invoice.moneyValue, invoice.invoiceName, invoice.invoiceNumber, invoice.tradeIds.joinToString(",")))
        // Choosing rb_company files invoiceType 1; the personal case further down expects 0.
        assertEquals(1, invoice.invoiceType)

        // Opens the list again from the launcher each time, so the rows are reloaded and show the
        // invoice's current state on the server.
        fun listed(): RecyclerView {
            Rec.centerItem(Rec.launcher(), "发票申请")
            val rv = Rec.next<InvoiceListActivity>().findViewById<RecyclerView>(R.id.recyclerView)
            waitFor("invoice") { Rec.data<InvoiceBean>(rv).size == 1 }
            return rv
        }
        assertEquals("待开票", Rec.row(listed(), 0).findViewById<TextView>(R.id.tv_state).text.toString())
        // The operator's stub route ships the invoice with an express number and needs no user
        // token.
        api("stub/operator/invoice/ship", null, """{"id":"${invoice.id}","expressNumber":"SF2020052001"}""")
        val rv = listed()
        assertEquals("已开票", Rec.row(rv, 0).findViewById<TextView>(R.id.tv_state).text.toString())
        Rec.row(rv, 0).performClick()
        val detail = Rec.next<InvoiceDetailActivity>()
        waitFor("detail") { text(detail, R.id.tv_number) == "SF2020052001" }
        assertEquals(listOf("25.00元", "企业", "海淀绿色科技有限公司", "王五"),
            listOf(R.id.tv_money, R.id.tv_type, R.id.tv_top, R.id.tv_name).map { text(detail, it) })
        assertTrue(visible(detail, R.id.tv_address))

        // A personal invoice wants no tax number.
        val third = Rec.paid(u, token)
        Rec.centerItem(Rec.launcher(), "发票申请")
        Rec.next<InvoiceListActivity>().findViewById<View>(R.id.btn_application).performClick()
        val select2 = Rec.next<SelectedOrderActivity>()
        waitFor("the new paid order") { Rec.data<OrderInfo>(select2.findViewById(R.id.recyclerView)).isNotEmpty() }
        select2.findViewById<View>(R.id.cb_all).performClick()
        select2.findViewById<View>(R.id.btn_next).performClick()
        val personal = Rec.next<ApplyInvoiceActivity>()
        personal.findViewById<View>(R.id.rb_personal).performClick()
        assertFalse(visible(personal, R.id.tr_tax_number))
        personal.findViewById<EditText>(R.id.et_top).setText("王五")
        addressAndApply(personal)
        // cb_all selects every listed order, so a trade list of only the third order shows that
        // the orders already invoiced were not offered again.
        val filed = Recycling.invoices.single { it.tradeIds == listOf(third) }
        assertEquals(listOf(0, ""), listOf(filed.invoiceType, filed.invoiceNumber))
    }

    /** A user with 11 unused coupons: the 2 seeded ones and 9 more alike. */
    private fun elevenCoupons() {
        // Coupons are read from Recycling.coupons only after the user's coupon list has been
        // requested once.
        val (u, token) = Rec.login()
        api("Trade/GetCouponDetailList", token, """{"couponState":1}""")
        val seeded = Recycling.coupons.first { it.userId == u.id }
        // Each copy shares the seeded coupon's template, so the nine look like it, and eleven rows
        // give the list a later page for pageRetried to fail.
        repeat(9) { Recycling.coupons.add(RecCoupon(StubServer.nextId().toString(), u.id, seeded.template)) }
    }

    @Test
    fun aFailedPageOfTheCouponTabIsAskedAgainFromItsRow() {
        elevenCoupons()
        val coupons = Robolectric.buildActivity(CouponsActivity::class.java).setup().get()
        // Built directly rather than from the launcher, so the test waits for the first tab's
        // fragment; single then needs it to be the only fragment.
        waitFor("tab") { coupons.supportFragmentManager.fragments.any { it.isResumed } }
        Rec.pageRetried(coupons.supportFragmentManager.fragments.single().requireView().findViewById(R.id.recyclerView))
    }

    @Test
    fun aFailedPageOfTheCouponChoiceIsAskedAgainFromItsRow() {
        elevenCoupons()
        Rec.pageRetried(Robolectric.buildActivity(ChooseCouponActivity::class.java).setup().get().findViewById(R.id.recyclerView))
    }

    @Test
    fun aFailedPageOfPaidOrdersIsAskedAgainFromItsRow() {
        val (u, token) = Rec.login()
        repeat(11) { Rec.paid(u, token) }
        Rec.pageRetried(Robolectric.buildActivity(SelectedOrderActivity::class.java).setup().get().findViewById(R.id.recyclerView))
    }

    @Test
    fun aFailedPageOfInvoicesIsAskedAgainFromItsRow() {
        val (u, token) = Rec.login()
        // Each paid order gets its own personal invoice (invoiceType 0) through the API, giving
        // eleven rows.
        repeat(11) { api("Trade/UserAddTradeInvoice", token,
            """{"invoiceType":0,"invoiceName":"王五","tradeId":"${Rec.paid(u, token)}","addressId":"${Rec.address(u).id}"}""") }
        Rec.pageRetried(Robolectric.buildActivity(InvoiceListActivity::class.java).setup().get().findViewById(R.id.recyclerView))
    }

    @Test
    fun anInvoiceOfTheTypeShownAtFirstIsFiledAsACompanysOne() {
        val (u, token) = Rec.login()
        // The extras carry what the selection screen would pass, and no type button is clicked, so
        // the type shown when the screen opens decides what is filed.
        val intent = Intent(Rec.app, ApplyInvoiceActivity::class.java).putExtra("ids", Rec.paid(u, token)).putExtra("totalMoney", 12.5f)
        val apply = Robolectric.buildActivity(ApplyInvoiceActivity::class.java, intent).setup().get()
        apply.findViewById<EditText>(R.id.et_top).setText("海淀绿色科技有限公司")
        apply.findViewById<EditText>(R.id.et_tax_number).setText("91110108MA01ABCD2X")
        addressAndApply(apply)
        assertEquals(1, Recycling.invoices.single { it.userId == u.id }.invoiceType)
    }

    /** Picks the first saved address (王五's) for [apply] and files the invoice. */
    private fun addressAndApply(apply: ApplyInvoiceActivity) {
        apply.findViewById<View>(R.id.fl_address).performClick()
        val saved = Rec.next<AddressActivity>().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("saved addresses") { Rec.data<Any>(saved).isNotEmpty() }
        Rec.row(saved, 0).performClick()
        // The picked address reaches the apply screen only after AddressActivity's row is clicked,
        // so the test waits until its contact name shows.
        waitFor("address") { text(apply, R.id.tv_name) == "王五" }
        apply.findViewById<View>(R.id.btn_apply).performClick()
        assertToast("申请开票成功！")
    }

}
