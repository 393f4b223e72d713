/*
 * Robolectric tests of the pickup order screen, which the home 2 visit shortcut opens, with the
 * stub server's rider, payment and trade endpoints driven through Rec.api as outside actors.
 * Orders are usually created on the server by Rec.order before the screen opens. After each
 * outside change, the screen's controller is paused and resumed so it loads again, and waitFor
 * idles the main looper until the views show the answer. The polling tests observe MainViewModel's
 * LiveData directly and advance the looper clock to count rider answers per period. Trade state 0
 * marks a placed order and -1 a cancelled one.
 */
package com.wl.recycling

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RatingBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.valrizo.common.cache.ACache
import com.valrizo.common.util.ArithUtil
import com.valrizo.common.util.SPUtils
import com.valrizo.userlib.ui.address.SearchAddressActivity
import com.wl.recycling.Rec.api
import com.wl.recycling.Rec.assertToast
import com.wl.recycling.Rec.text
import com.wl.recycling.Rec.visible
import com.wl.recycling.Rec.waitFor
import com.wl.recycling.ui.MainActivity
import com.wl.recycling.ui.MainViewModel
import com.valrizo.userlib.ui.setting.SettingActivity
import com.wl.recycling.ui.order.AfterSaleActivity
import com.wl.recycling.ui.order.MyOrderActivity
import com.wl.recycling.ui.order.OrderDetailActivity
import com.wl.recycling.ui.widget.UserCenterDrawerView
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
import stubserver.Recycling
import java.time.Duration

/** Placing a pickup order, following it and its rider, cancelling, the push id, the user drawer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceGeocoder::class])
class RecyclingOrderTest {

    /** The order screen, reached from the launcher's home tab ("上门回收"). */
    private fun callScreen(): ActivityController<MainActivity> {
        // Clicking the home shortcut queues an intent, and the screen is built from that exact
        // intent so it starts as the app started it.
        Rec.launcher().findViewById<View>(R.id.iv_visit).performClick()
        return Robolectric.buildActivity(MainActivity::class.java, Rec.nextIntent()).setup()
    }

    /**
     * single throws when the id is missing or appears twice in the stub's trades.
     */
    private fun state(id: String) = Recycling.trades.single { it.id == id }.state

    private fun drawer(call: MainActivity): UserCenterDrawerView {
        call.findViewById<View>(R.id.iv_info).performClick()
        // The drawer has no id to look up, so it is found by type under the decor view once it is
        // shown.
        waitFor("drawer") { Rec.find<UserCenterDrawerView>(call.window.decorView)?.isShown == true }
        return Rec.find(call.window.decorView)!!
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    fun orderingWantsAChosenAddressThenPlacesTheOrder() {
        val (u, _) = Rec.login()
        val call = callScreen().get()
        // The first fix fills the address field from the geocoder's address line, yet ordering
        // below is still refused until a saved address is picked.
        waitFor("first fix") { text(call, R.id.et_address) == "北京市海淀区中关村大街27号" }
        call.findViewById<View>(R.id.btn_order).performClick()
        assertToast("请您选择下单地址")
        // The refusal sends nothing: the server holds no trade for this user.
        assertTrue(Recycling.trades.none { it.userId == u.id })

        // Tapping the name field opens the address search, whose list holds the one address
        // Rec.login saved.
        call.findViewById<View>(R.id.et_name).performClick()
        val search = Rec.next<SearchAddressActivity>()
        val saved = search.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("saved addresses") { (saved.adapter as BaseQuickAdapter<*, *>).data.isNotEmpty() }
        Rec.row(saved, 0).performClick()
        // Picking row 0 fills the form from that saved address, including the user's own phone
        // number.
        waitFor("address") { text(call, R.id.et_name) == "王五" }
        assertEquals(listOf("北京市海淀区", "中关村大街27号", u.phoneNumber),
            listOf(text(call, R.id.et_address), text(call, R.id.et_address_detail), text(call, R.id.et_phone)))

        call.findViewById<View>(R.id.btn_order).performClick()
        assertToast("下单成功")
        val order = Recycling.trades.single { it.userId == u.id }
        // The new trade starts in state 0 and refers to the saved address by id.
        assertEquals(0 to Rec.address(u).id, order.state to order.address.id)
        // The placed order's id is kept in ACache under currentOrderId.
        assertEquals(order.id, ACache.get(call).getAsString("currentOrderId"))
        // With an order in progress, the form is hidden and the state panel, tips and operation
        // button are shown.
        assertFalse(visible(call, R.id.tl_layout))
        assertTrue(visible(call, R.id.cl_state) && visible(call, R.id.tv_tips) && visible(call, R.id.tv_operation))
    }

    @Test
    fun currentOrderFollowsTheRiderUntilItIsWeighed() {
        val (u, token) = Rec.login()
        // The order exists before the screen opens, so the screen loads it as the current order.
        val id = Rec.order(u, token)
        val controller = callScreen()
        val call = controller.get()
        waitFor("waiting") { visible(call, R.id.cl_state) && visible(call, R.id.tv_tips) }
        assertFalse(visible(call, R.id.tl_layout))

        // The rider accepts with a position, and the pause and resume then make the screen load
        // the order again.
        api("stub/rider/accept", null, """{"id":"$id","riderId":"7001","latitude":39.990,"longitude":116.320}""")
        controller.pause().resume()
        waitFor("accepted") { text(call, R.id.tv_name) == "李师傅" }
        val rider = Recycling.riders.single { it.id == "7001" }
        // The service count comes from the stub rider record, so it is read from there.
        assertEquals("已服务${rider.tradeTotalCount}人", text(call, R.id.tv_des))
        // The rating is compared with a tolerance of half a star.
        assertEquals(rider.commentAvg, call.findViewById<RatingBar>(R.id.ratingBar).rating, 0.5f)
        assertTrue(visible(call, R.id.tv_operation))
        // the rider is about 850 m away: zoom level 17
        val map = call.findViewById<MapView>(R.id.bmapView).map
        waitFor("zoom by the rider's distance") { map.mapStatus.zoom == 17f }

        api("stub/rider/arrive", null, """{"id":"$id"}""")
        controller.pause().resume()
        waitFor("collecting") { visible(call, R.id.tv_01) }
        // Once the rider has arrived, the collecting line shows and the operation button is
        // hidden.
        assertFalse(visible(call, R.id.tv_operation))

        // Weighing sets a weight and item counts, after which the screen offers payment.
        api("stub/rider/weigh", null, """{"id":"$id","weight":6,"items":[{"name":"旧衣物","count":2}]}""")
        controller.pause().resume()
        waitFor("weighed") { visible(call, R.id.tv_pay) }
        call.findViewById<View>(R.id.tv_pay).performClick()
        val pay = Rec.nextIntent()
        // Payment opens the pay screen with the trade id in its orderId extra.
        assertEquals("com.valrizo.paylib.ui.pay.PayActivity" to id, pay.component!!.className to pay.getStringExtra("orderId"))
    }

    /** The markers drawn on the order screen's map. */
    private fun overlays(call: MainActivity) = BaiduMap::class.java.getDeclaredField("overlays")
        .apply { isAccessible = true }.get(call.findViewById<MapView>(R.id.bmapView).map) as List<*>

    /** Runs the main looper until the screen has had no order or rider answer for a second; answers the rider positions that came. */
    private fun quiet(vm: MainViewModel): Int {
        var riders = 0
        var last = System.currentTimeMillis()
        // Every rider position counts and restarts the quiet timer; an order answer only restarts
        // the timer.
        val rider = Observer<Any> { riders++; last = System.currentTimeMillis() }
        val order = Observer<Any> { last = System.currentTimeMillis() }
        // observeForever needs no lifecycle owner; both observers are removed at the end so they
        // do not count during later calls.
        vm.riderLocation.observeForever(rider)
        vm.currOrder.observeForever(order)
        // The counter is reset after registering because LiveData hands an existing value to a new
        // observer at once, and that value is not a new poll.
        riders = 0
        // The loop ends only after one full second with no emissions; the sleep gives server
        // threads time to answer.
        while (System.currentTimeMillis() - last < 1000) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        vm.riderLocation.removeObserver(rider)
        vm.currOrder.removeObserver(order)
        return riders
    }

    /** The rider positions the order screen gets in one 5 s polling period, once the loads in flight are answered. */
    private fun polls(call: MainActivity): Int {
        val vm = ViewModelProvider(call).get(MainViewModel::class.java)
        // The first quiet drains the loads already in flight so they are not counted as a poll.
        quiet(vm)
        // idleFor moves the looper clock five seconds ahead, so delayed posts due in that span
        // run, and the second quiet counts the rider answers they bring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        return quiet(vm)
    }

    @Test
    fun eachPollingPeriodAsksTheRiderOnceAndMovesItsTwoMarkers() {
        val (u, token) = Rec.login()
        // Stage 10 gives the order a rider, so the screen has someone to poll.
        Rec.order(u, token, 10)
        val controller = callScreen()
        // Three pause and resume cycles check that resuming again does not add extra pollers.
        repeat(3) { controller.pause().resume() }
        val call = controller.get()
        // One rider answer per period, and the map still holds exactly two overlays after the
        // updates.
        assertEquals(listOf(1, 2), listOf(polls(call), overlays(call).size))
    }

    @Test
    fun pollingStopsWhenTheOrderIsFinishedOrCancelledElsewhere() {
        val (u, token) = Rec.login()
        // A paid order has been weighed and paid, so commenting on it finishes it.
        val paid = Rec.paid(u, token)
        val controller = callScreen()
        val call = controller.get()
        waitFor("paid order") { visible(call, R.id.cl_state) }
        // The comment is made directly on the server, as another client would make it, and the
        // screen learns of it only on its next load.
        api("Trade/UserCommentTrade", token, """{"id":"$paid","commentValue":5,"commentContent":"好"}""")
        controller.pause().resume()
        waitFor("finished: the order form") { visible(call, R.id.tl_layout) }
        val afterFinish = polls(call)

        // A new accepted order makes the screen track a rider again, and it is then cancelled
        // outside the screen.
        val accepted = Rec.order(u, token, 10)
        controller.pause().resume()
        waitFor("accepted") { visible(call, R.id.cl_state) }
        api("Trade/UserCancelTrade", token, """{"id":"$accepted"}""")
        controller.pause().resume()
        waitFor("cancelled: the order form") { visible(call, R.id.tl_layout) }
        // No rider answers arrive in a period after either ending.
        assertEquals(listOf(0, 0), listOf(afterFinish, polls(call)))
    }

    @Test
    fun ordersAreCancelledFromTheOrderScreenAndFromTheirDetail() {
        val (u, token) = Rec.login()
        val waiting = Rec.order(u, token)
        val call = callScreen().get()
        waitFor("waiting") { visible(call, R.id.tv_operation) }
        // While the order is waiting, the operation button cancels it.
        call.findViewById<View>(R.id.tv_operation).performClick()
        assertToast("订单已取消")
        assertTrue(visible(call, R.id.tl_layout))
        assertEquals(-1, state(waiting))

        val accepted = Rec.order(u, token, 10)
        Rec.launcher().findViewById<View>(R.id.iv_quick_search).performClick()
        // Rec.list waits until tab 0 is refreshed and its load-more page answered, and row 0 is
        // the accepted order.
        Rec.row(Rec.list(Rec.next<MyOrderActivity>(), 0), 0).performClick()
        val detail = Rec.next<OrderDetailActivity>()
        // The detail offers cancelling only once it has loaded with its panel shown.
        waitFor("detail") { text(detail, R.id.btn_cancel) == "取消订单" && visible(detail, R.id.fl_01) }
        detail.findViewById<View>(R.id.btn_cancel).performClick()
        assertToast("订单已取消")
        // Cancelling from the detail closes it, and the trade's state becomes -1.
        assertTrue(detail.isFinishing)
        assertEquals(-1, state(accepted))
    }

    @Test
    fun thePushIdStoredOnTheDeviceGoesToTheServer() {
        val (u, _) = Rec.login()
        // A push id stored on the device under pushId is what the order screen sends when it
        // opens.
        SPUtils.getInstance().put("pushId", "push-${u.id}")
        callScreen()
        // Checked on the stub's user record, which the server updates when the request is
        // answered.
        waitFor("push id on the server") { u.pushId == "push-${u.id}" }
    }

    @Test
    fun drawerAndButtonsOfTheOrderScreenOpenTheUsersScreens() {
        var call = callScreen().get()
        var menu = drawer(call)
        // Signed out, the drawer shows a login prompt in place of a phone number, and its first
        // entry opens login.
        assertEquals("点击登录", menu.findViewById<android.widget.TextView>(R.id.tv_phone).text.toString())
        menu.findViewById<View>(R.id.tv_01).performClick()
        assertEquals("com.valrizo.userlib.ui.login.LoginActivity", Rec.nextName())

        val (u, _) = Rec.login()
        call = callScreen().get()
        // Signed in, the drawer shows the phone number as masked by ArithUtil.hintPhone.
        assertEquals(ArithUtil.hintPhone(u.phoneNumber), drawer(call).findViewById<android.widget.TextView>(R.id.tv_phone).text.toString())
        mapOf(R.id.tv_01 to MyOrderActivity::class.java.name, R.id.tv_02 to "com.wl.mall.MallActivity",
            R.id.tv_03 to AfterSaleActivity::class.java.name, R.id.tv_06 to "com.valrizo.userlib.ui.center.UserCenterActivity"
        ).forEach { (id, screen) ->
            drawer(call).findViewById<View>(id).performClick()
            assertEquals(screen, Rec.nextName())
        }
        // customer service: confirm, then the dialer opens with the number
        drawer(call).findViewById<View>(R.id.tv_05).performClick()
        // The confirm button belongs to a dialog that appears later, so it is waited for before it
        // is tapped.
        waitFor("confirm") { call.findViewById<View>(R.id.tv_confirm)?.isShown == true }
        call.findViewById<View>(R.id.tv_confirm).performClick()
        // The dial intent is waited for, since it joins the start queue only after the confirm is
        // handled.
        waitFor("dialer") { shadowOf(Rec.app).peekNextStartedActivity()?.action == Intent.ACTION_DIAL }
        assertEquals("tel:4000000000", Rec.nextIntent().data.toString())

        call.findViewById<View>(R.id.tv_order).performClick()
        assertEquals(MyOrderActivity::class.java.name, Rec.nextName())
        call.findViewById<View>(R.id.iv_setting).performClick()
        assertEquals(SettingActivity::class.java.name, Rec.nextName())
        call.findViewById<View>(R.id.iv_back).performClick()
        // The back button finishes the order screen.
        assertTrue(call.isFinishing)
    }
}
