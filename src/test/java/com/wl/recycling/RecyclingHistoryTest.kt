/*
 * Tests the recycling order history, the order detail, paying with a coupon, rating, complaining
 * and the after-sales lists under Robolectric against the stub server. Orders are set up through
 * Rec and api calls, and the screens are reached from the launcher, either by its quick-search
 * button or by the order shortcuts in the first row of the user-centre tab. Checks compare adapter
 * data and view texts with the server's own records read through trade. detail builds
 * OrderDetailActivity with a controller, so a test can pause and resume it after changing the
 * order behind its back. The shared helpers at the end build eleven orders or complaints for the
 * paging tests.
 */
package com.wl.recycling

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.lxj.xpopup.impl.LoadingPopupView
import com.valrizo.paylib.ui.pay.PayActivity
import com.wl.recycling.Rec.api
import com.wl.recycling.Rec.assertShows
import com.wl.recycling.Rec.assertToast
import com.wl.recycling.Rec.text
import com.wl.recycling.Rec.visible
import com.wl.recycling.Rec.waitFor
import com.wl.recycling.bean.OrderInfo
import com.wl.recycling.ui.coupons.ChooseCouponActivity
import com.wl.recycling.ui.order.AfterSaleActivity
import com.wl.recycling.ui.order.ApplyComplainActivity
import com.wl.recycling.ui.order.MyOrderActivity
import com.wl.recycling.ui.order.OrderDetailActivity
import com.wl.recycling.ui.widget.CommentView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubserver.Accounts
import stubserver.Recycling
import java.io.File

/** Order history, order detail, paying, rating, complaining, after-sales. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceGeocoder::class])
class RecyclingHistoryTest {

    /**
     * single fails the test unless exactly one server-side trade has the id.
     */
    private fun trade(id: String) = Recycling.trades.single { it.id == id }

    private fun ids(rv: RecyclerView) = Rec.data<OrderInfo>(rv).map { it.id }

    /** The user centre's order shortcut [header] (tv_01..tv_04 待接单..待评价, tv_05 售后) from the launcher. */
    private fun <T : Activity> fromCenter(header: Int): T {
        // The user-centre tab's root view is the RecyclerView itself, and its row 0 holds the
        // order shortcuts.
        val rv = Rec.tab(Rec.launcher(), R.id.navigation_user_center).requireView() as RecyclerView
        Rec.row(rv, 0).findViewById<View>(header).performClick()
        return Rec.next()
    }

    /** The detail of the first order of tab [tab] of the history, reached from the user centre. */
    private fun detail(tab: Int): ActivityController<OrderDetailActivity> {
        // Tab 0, the whole history, is opened with the launcher's quick-search button; tabs 1 to 4
        // are opened by shortcuts tv_01 to tv_04, so tab 3 uses tv_03.
        val list = if (tab == 0) Rec.launcher().findViewById<View>(R.id.iv_quick_search).performClick().let { Rec.next<MyOrderActivity>() }
            else fromCenter<MyOrderActivity>(listOf(R.id.tv_01, R.id.tv_02, R.id.tv_03, R.id.tv_04)[tab - 1])
        Rec.row(Rec.list(list, tab), 0).performClick()
        // Built from the started intent with a controller rather than with Rec.next, so that the
        // caller can pause and resume the detail.
        return Robolectric.buildActivity(OrderDetailActivity::class.java, Rec.nextIntent()).setup()
    }

    @Test
    fun historyTabsFilterTheOrdersByState() {
        val (u, token) = Rec.login()
        val waiting = Rec.order(u, token)
        val serving = Rec.order(u, token, 20)
        val toPay = Rec.order(u, token, 30)
        // Four orders in four states: plain, state 20, state 30 and paid; each history tab 1 to 4
        // must list exactly one of them.
        val toRate = Rec.paid(u, token)
        Rec.launcher().findViewById<View>(R.id.iv_quick_search).performClick()
        val history = Rec.next<MyOrderActivity>()
        // The whole history lists the newest order first.
        assertEquals(listOf(toRate, toPay, serving, waiting), ids(Rec.list(history, 0)))
        mapOf(1 to waiting, 2 to serving, 3 to toPay, 4 to toRate).forEach { (tab, id) ->
            assertEquals(listOf(id), ids(Rec.list(history, tab)))
        }
        val row = Rec.row(Rec.list(history, 3), 0)
        // The row of the unpaid tab shows the worker's name, 待付款 and the price 12.5元.
        assertEquals(listOf("李师傅", "待付款", "12.5元"), listOf(R.id.tv_shop_name, R.id.tv_state, R.id.tv_money)
            .map { row.findViewById<TextView>(it).text.toString() })
        row.performClick()
        assertEquals(toPay, Rec.nextIntent().getStringExtra("id"))
    }

    @Test
    fun detailShowsPricesItemsAndTheButtonsOfItsState() {
        val (u, token) = Rec.login()
        val id = Rec.order(u, token, 30)
        val controller = detail(3)
        val detail = controller.get()
        // The total is the two price parts added: 5.00 for the base plus 7.50 for the extra weight
        // gives 12.50.
        waitFor("prices") { text(detail, R.id.tv_total_money) == "合计：12.50" }
        assertEquals("5.00" to "7.50", text(detail, R.id.tv_basis) to text(detail, R.id.tv_continued_heavy))
        assertShows(detail, "纸板", "10积分/公斤", "塑料瓶", "1积分/个", "合计:35分", trade(id).tradeNumber, "接单时间", "抵达时间")
        assertTrue(visible(detail, R.id.ll_05))
        // An order waiting for payment shows only the pay bar ll_05.
        assertFalse(visible(detail, R.id.fl_01) || visible(detail, R.id.ll_04) || visible(detail, R.id.ll_01))

        // The order is paid and rated through the API, as another session would do it; pausing and
        // resuming the controller then makes the open detail load it again.
        val paid = trade(id).totalPrice
        api("Trade/UserGetPredictPay", token, """{"id":"$id"}""")
        api("Trade/UserCreatePredictPay", token, """{"id":"$id","totalMoney":$paid,"payType":1}""")
        api("stub/pay/notify", null, """{"id":"$id","amount":$paid}""")
        api("Trade/UserCommentTrade", token, """{"id":"$id","commentValue":5}""")
        controller.pause().resume()
        waitFor("finished order") { text(detail, R.id.btn_cancel) == "申诉" }
        assertFalse(visible(detail, R.id.ll_05))
        assertShows(detail, "支付方式", "微信", "支付时间")
    }

    @Test
    fun aWeighedOrderIsPaidWithACouponAndThePaymentServiceCompletesIt() {
        val (u, token) = Rec.login()
        val id = Rec.order(u, token, 30)
        // The points before payment, so that the reward of 35 can be checked once the payment
        // service reports.
        val points = u.pointValue
        val detail = detail(3).get()
        waitFor("pay button") { visible(detail, R.id.ll_05) && text(detail, R.id.tv_total_money).isNotEmpty() }
        detail.findViewById<View>(R.id.btn_pay).performClick()
        val pay = Rec.next<PayActivity>()
        waitFor("price") { text(pay, R.id.btn_pay) == "支付（12.50元）" }

        pay.findViewById<View>(R.id.tv_coupons).performClick()
        val choose = Rec.next<ChooseCouponActivity>()
        val coupons = choose.findViewById<RecyclerView>(R.id.recyclerView)
        // The two coupons the new user starts with are offered.
        waitFor("coupons") { Rec.data<Any>(coupons).size == 2 }
        assertShows(choose, "新人上门券", "满10元可用")
        Rec.row(coupons, 0).performClick()
        assertTrue(choose.isFinishing)
        // The coupon's 3.0 is taken off the price: 12.50 - 3.00 = 9.50.
        waitFor("coupon taken") { text(pay, R.id.btn_pay) == "支付（9.50元）" }
        assertEquals("-3.0", text(pay, R.id.tv_coupons))

        pay.findViewById<RadioButton>(R.id.rb_ali).isChecked = true
        pay.findViewById<View>(R.id.btn_pay).performClick()
        // the user leaves Alipay without paying: the order waits for its payment
        assertEquals(false, Rec.nextIntent().getBooleanExtra("result", true))
        // Leaving Alipay changes nothing: the order stays at state 40 and no points are given.
        assertEquals(40, trade(id).state)
        assertEquals(points, u.pointValue)

        // the payment service reports the payment later
        api("stub/pay/notify", null, """{"tradeNumber":"${trade(id).tradeNumber}","amount":9.5}""")
        // The notice names the order by tradeNumber and the amount after the coupon; it moves the
        // order to 50, marks the coupon 2 and adds 35 points with a record tied to the trade
        // number.
        assertEquals(50, trade(id).state)
        assertEquals(2, Recycling.coupons.single { it.id == trade(id).freeCouponId }.couponState)
        assertEquals(points + 35, u.pointValue)
        assertTrue(Accounts.pointRecords.any { it.userId == u.id && it.changeValue == 35 && it.outRelation == trade(id).tradeNumber })
    }

    @Test
    fun serviceIsRatedWithTextOrWithAPresetPhrase() {
        val (u, token) = Rec.login()
        val first = Rec.paid(u, token)
        val second = Rec.paid(u, token)
        // The to-rate tab lists the newest order first, so second is rated before first; once
        // rated it reaches state 60 and leaves the tab, so first is then row 0.
        listOf(second to R.id.btn_commit, first to R.id.tv_02).forEach { (id, button) ->
            val detail = detail(4).get()
            waitFor("rate button") { text(detail, R.id.btn_pay) == "评价服务" }
            detail.findViewById<View>(R.id.btn_pay).performClick()
            waitFor("comment popup") { Rec.find<CommentView>(detail.window.decorView)?.isShown == true }
            val popup = Rec.find<CommentView>(detail.window.decorView)!!
            popup.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
            popup.findViewById<EditText>(R.id.et_text).setText("师傅很专业")
            // btn_commit sends the typed text, while tv_02 sends its preset phrase instead, as the
            // checks after the loop show.
            popup.findViewById<View>(button).performClick()
            assertToast("评价成功")
            waitFor("rated") { text(detail, R.id.btn_cancel) == "申诉" }
            assertEquals(60 to 4f, trade(id).state to trade(id).commentValue)
        }
        assertEquals("师傅很专业", trade(second).commentContent)
        assertEquals("准时上门", trade(first).commentContent)
    }

    @Test
    fun complaintWantsATitleThenGoesInWithItsPicture() {
        val (u, token) = Rec.login()
        val id = Rec.paid(u, token)
        // A rating of 2 through the API finishes the order, so the detail offers a complaint (申诉)
        // instead.
        api("Trade/UserCommentTrade", token, """{"id":"$id","commentValue":2}""")
        val detail = detail(0).get()
        waitFor("finished") { text(detail, R.id.btn_cancel) == "申诉" }
        detail.findViewById<View>(R.id.btn_cancel).performClick()
        val complain = Rec.next<ApplyComplainActivity>()

        complain.findViewById<View>(R.id.btn_submit).performClick()
        // An empty title sets an error on the field and files nothing.
        assertEquals("申述原因不能为空", complain.findViewById<EditText>(R.id.et_title).error.toString())
        assertTrue(trade(id).complains.isEmpty())

        complain.findViewById<View>(R.id.iv_image).performClick()
        val gallery = Rec.nextIntent()
        val photo = File(Rec.app.cacheDir, "bag.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val media = LocalMedia().apply { path = photo.path; compressPath = photo.path; isCompressed = true }
        // The gallery's intent is answered with one picked photo, packed by
        // PictureSelector.putIntentResult the way the picker returns its result.
        shadowOf(complain).receiveResult(gallery, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(media)))
        complain.findViewById<EditText>(R.id.et_title).setText("称重不准")
        complain.findViewById<EditText>(R.id.et_content).setText("实际只有8公斤")
        // The picture is uploaded while a loading popup shows; submitting before it goes away
        // would come too early.
        waitFor("uploaded") { Rec.find<LoadingPopupView>(complain.window.decorView) == null }
        complain.findViewById<View>(R.id.btn_submit).performClick()
        assertToast("申诉成功")
        assertTrue(complain.isFinishing)
        val record = trade(id).complains.single()
        assertEquals(listOf("称重不准", "实际只有8公斤"), listOf(record.complainTitle, record.complainContent))
        // The server stores the uploaded picture under a path that begins with upload/.
        assertTrue(record.complainImages.startsWith("upload/"))
        assertEquals(70, trade(id).state)
    }

    @Test
    fun afterSalesListsComplaintsByTheirReview() {
        val (u, token) = Rec.login()
        // Two orders get complaints through the API, and the operator then rejects the second one.
        val (waiting, rejected) = listOf("少称了", "态度不好").map { title ->
            Rec.paid(u, token).also { api("Trade/UserCreateTradeComplain", token, """{"tradeId":"$it","complainTitle":"$title"}""") }
        }
        api("stub/operator/complain/judge", null, """{"id":"$rejected","approve":false}""")
        val after = fromCenter<AfterSaleActivity>(R.id.tv_05)
        // Tab 0 lists both complaints newest first, tab 1 the one still waiting, tab 2 the
        // rejected one, and tab 3 none.
        assertEquals(listOf(rejected, waiting), ids(Rec.list(after, 0)))
        assertEquals(listOf(waiting), ids(Rec.list(after, 1)))
        assertEquals(listOf(rejected), ids(Rec.list(after, 2)))
        assertTrue(Rec.data<OrderInfo>(Rec.list(after, 3)).isEmpty())

        Rec.row(Rec.list(after, 2), 0).performClick()
        val detail = Rec.next<OrderDetailActivity>()
        waitFor("complaint") { text(detail, R.id.tv_complain_reason) == "态度不好" }
        // The rejected complaint's order carries the state name 申诉失败.
        assertEquals("申诉失败", Rec.data<OrderInfo>(Rec.list(after, 2))[0].tradeStateName)
        assertTrue(visible(detail, R.id.ll_02))
    }

    private fun elevenOrders(): MyOrderActivity {
        val (u, token) = Rec.login()
        repeat(11) { Rec.order(u, token) }
        Rec.launcher().findViewById<View>(R.id.iv_quick_search).performClick()
        return Rec.next()
    }

    private fun elevenComplaints(): AfterSaleActivity {
        val (u, token) = Rec.login()
        repeat(11) { api("Trade/UserCreateTradeComplain", token, """{"tradeId":"${Rec.paid(u, token)}","complainTitle":"少称了"}""") }
        return fromCenter(R.id.tv_05)
    }

    /** Tab 0, its view rebuilt after a visit to tab 2 (a tab at a time, as a user swipes), adds its next page once. */
    private fun rebuiltTabAddsItsPageOnce(a: FragmentActivity) {
        // Visiting the tabs one at a time, as far as tab 2 and back, makes tab 0's view be built
        // again when it is asked for.
        listOf(0, 1, 2, 1).forEach { Rec.list(a, it) }
        val rv = Rec.list(a, 0)
        Rec.loadRow(rv, "没有更多数据")
        // Eleven rows after the last page means the rebuilt tab appended its next page only once,
        // with no rows doubled.
        assertEquals(11, Rec.data<OrderInfo>(rv).size)
    }

    @Test
    fun aFailedPageOfOrdersIsAskedAgainFromItsRow() = Rec.pageRetried(Rec.list(elevenOrders(), 0))

    @Test
    fun aRebuiltOrderTabAddsItsNextPageOnce() = rebuiltTabAddsItsPageOnce(elevenOrders())

    @Test
    fun aFailedPageOfAfterSalesIsAskedAgainFromItsRow() = Rec.pageRetried(Rec.list(elevenComplaints(), 0))

    @Test
    fun aRebuiltAfterSalesTabAddsItsNextPageOnce() = rebuiltTabAddsItsPageOnce(elevenComplaints())
}
