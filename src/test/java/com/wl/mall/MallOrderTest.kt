/*
 * Tests the points cart, checkout, the order list tabs and order detail with cancel. Cart lines
 * are put in directly through the Point/AddPointCart API before the cart screen opens, so the
 * screen starts from a known server state. Results are checked against the server's Mall.carts and
 * Mall.orders records and the user's pointValue. Prices come from the catalogue: sku 302 costs 100
 * points, 305 costs 30, and 306 costs 55.
 */
package com.wl.mall

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.impl.LoadingPopupView
import com.wl.mall.Shop.api
import com.wl.mall.Shop.assertToast
import com.wl.mall.Shop.row
import com.wl.mall.Shop.waitFor
import com.wl.mall.adapter.OrderListAdapter
import com.wl.mall.adapter.ShoppingCarAdapter
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.Mall
import stubserver.User
import java.util.Vector

/** The cart, checkout, the order list, order detail and cancel. */
@RunWith(RobolectricTestRunner::class)
class MallOrderTest {

    /**
     * Each line is added through the API before the cart opens; the helper then waits until the
     * screen shows as many lines as were added.
     */
    private fun cart(token: String, vararg lines: Pair<String, Int>): ShoppingCarActivity {
        lines.forEach { (sku, n) -> api("Point/AddPointCart", token, """{"skuId":"$sku","buyCount":"$n"}""") }
        Shop.openMall().findViewById<View>(R.id.iv_car).performClick()
        val cart = Shop.next<ShoppingCarActivity>()
        waitFor("cart lines") { adapter(cart).data.size == lines.size }
        return cart
    }

    private fun adapter(cart: ShoppingCarActivity) = cart.findViewById<RecyclerView>(R.id.recyclerView).adapter as ShoppingCarAdapter

    /**
     * This user's server-side cart as (sku, count) pairs, in Mall.carts order.
     */
    private fun lines(u: User) = Mall.carts.filter { it.userId == u.id }.map { it.skuId to it.buyCount }

    private fun total(cart: ShoppingCarActivity) = cart.findViewById<TextView>(R.id.tv_total_point).text.toString()

    private fun orderList(): OrderListActivity {
        Shop.openMall().findViewById<View>(R.id.tv_02).performClick()
        return Shop.next()
    }

    private fun orders(list: OrderListActivity, tab: Int): RecyclerView {
        // Recomputed on each call because the order list fragments are created lazily and the list
        // grows as tabs are shown.
        val tabs = { list.supportFragmentManager.fragments.filterIsInstance<OrderListFragment>() }
        waitFor("tab $tab") { tabs().size > tab }
        val rv = tabs()[tab].requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("orders of tab $tab") { (rv.adapter as OrderListAdapter).data.isNotEmpty() }
        return rv
    }

    @Test
    fun cartChangesCountsTotalsTickedLinesAndDeletes() {
        val (u, token) = Shop.login(0)
        val cart = cart(token, "302" to 1, "305" to 2)
        val rv = cart.findViewById<RecyclerView>(R.id.recyclerView)
        Shop.assertShows(cart, "环保购物袋", "竹制牙刷")

        cart.findViewById<View>(R.id.tv_delete).performClick()
        // Delete with nothing ticked only shows a toast.
        assertToast("请您选择您要删除的商品")

        row(rv, 0).findViewById<CheckBox>(R.id.checkbox).performClick()
        // Ticking the first line (302 x1) totals 100积分. Raising it to x2 makes 200, and ticking
        // all adds 305 x2 = 60, giving 260.
        assertEquals("100积分", total(cart))
        row(rv, 0).findViewById<View>(R.id.tv_add).performClick()
        // The count change is saved on the server first; the test then checks the total and waits
        // for the row's count text.
        waitFor("count on server") { lines(u) == listOf("302" to 2, "305" to 2) }
        assertEquals("200积分", total(cart))
        waitFor("count on screen") { row(rv, 0).findViewById<TextView>(R.id.tv_num).text.toString() == "2" }

        val all = cart.findViewById<CheckBox>(R.id.checkbox)
        all.performClick()
        assertEquals("260积分", total(cart))
        all.performClick()
        // A second tap on the select-all box clears every tick, so the total drops to 0.
        assertEquals("0积分", total(cart))

        row(rv, 1).findViewById<CheckBox>(R.id.checkbox).performClick()
        cart.findViewById<View>(R.id.tv_delete).performClick()
        // Deleting the ticked 305 line reloads the cart from the server, leaving only 302.
        waitFor("reloaded cart") { adapter(cart).data.map { it.skuId } == listOf("302") }
        assertEquals(listOf("302" to 2), lines(u))
    }

    @Test
    fun checkoutWantsAnAddressThenOrdersTheTickedLinesForPoints() {
        val (u, token) = Shop.login(500)
        // The stock of sku 302 is read before the order, so the test can check afterwards that
        // exactly 2 were taken.
        val stock = Mall.sku("302")!!.second.stock
        val cart = cart(token, "302" to 2, "305" to 1)
        cart.findViewById<View>(R.id.tv_submit).performClick()
        assertToast("您还没选择要购买的商品")
        // With nothing ticked, submit only shows a toast and starts no screen.
        assertNull(Shop.nextName())

        cart.findViewById<View>(R.id.checkbox).performClick()
        cart.findViewById<View>(R.id.tv_submit).performClick()
        val confirm = Shop.next<OrderConfirmActivity>()
        // Ticking all gives 302 x2 + 305 x1 = 200 + 30 = 230 points.
        waitFor("total") { confirm.findViewById<TextView>(R.id.tv_total_point).text.toString() == "230积分" }
        Shop.assertShows(confirm, "环保购物袋", "竹制牙刷", "x2")

        confirm.findViewById<View>(R.id.btn_text).performClick()
        assertToast("请您选择收货地址")
        // Confirming without an address places no order.
        assertTrue(Mall.orders.none { it.userId == u.id })

        confirm.findViewById<View>(R.id.tv_tips).performClick()
        // The address list is opened by tapping tv_tips. Choosing its first row is expected to
        // fill 李四 into the confirm screen.
        val addresses = Shop.next<android.app.Activity>()
        row(addresses.findViewById(R.id.recyclerView), 0).performClick()
        waitFor("address") { confirm.findViewById<TextView>(R.id.tv_name).text.toString() == "李四" }
        assertEquals(View.VISIBLE, confirm.findViewById<View>(R.id.tv_address).visibility)

        confirm.findViewById<View>(R.id.btn_text).performClick()
        assertToast("兑换成功")
        assertEquals(MallActivity::class.java.name, Shop.nextName())
        val order = Mall.orders.single { it.userId == u.id }
        assertEquals(0, order.tradeState)
        assertEquals(230, order.payTotalPoint)
        // 500 starting points minus the 230 order total leaves 270. The ordered lines are also
        // removed from the cart.
        assertEquals(270, u.pointValue)
        assertEquals(listOf("302" to 2, "305" to 1), order.lines.map { it.skuId to it.buyCount })
        assertEquals(emptyList<Pair<String, Int>>(), lines(u))
        assertEquals(stock - 2, Mall.sku("302")!!.second.stock)
    }

    @Test
    fun orderListSplitsUnshippedFromShippedOrders() {
        val (u, token) = Shop.login(1000)
        // Both orders are placed through Shop.order, and only the second is shipped, so each tab
        // holds exactly one order.
        val waiting = Shop.order(token, u, "305" to 1)
        val shipped = Shop.order(token, u, "309" to 1)
        Shop.ship(shipped)
        val list = orderList()

        val first = orders(list, 0)
        assertEquals(listOf(waiting), (first.adapter as OrderListAdapter).data.map { it.id })
        assertEquals("待发货", row(first, 0).findViewById<TextView>(R.id.tv_state).text.toString())
        Shop.assertShows(list, "竹制牙刷")

        // Tapping tv_02 switches to the second tab and should move the selected state from tv_01
        // to tv_02.
        list.findViewById<View>(R.id.tv_02).performClick()
        val second = orders(list, 1)
        assertEquals(listOf(shipped), (second.adapter as OrderListAdapter).data.map { it.id })
        assertEquals("已发货", row(second, 0).findViewById<TextView>(R.id.tv_state).text.toString())
        assertTrue(list.findViewById<View>(R.id.tv_02).isSelected)
        assertFalse(list.findViewById<View>(R.id.tv_01).isSelected)
    }

    @Test
    fun aFailedLaterPageIsAskedAgainFromItsRow() {
        val (u, token) = Shop.login(500)
        Shop.order(token, u, "304" to 1)
        // Expects the page sequence 1, 2, 2 from Shop.retryFailedPage for the trade list: the
        // failed second page is asked for again.
        assertEquals(listOf(1, 2, 2), Shop.retryFailedPage("Point/GetPointTradeList") { orders(orderList(), 0) })
    }

    @Test
    fun anEmptyDetailReplyLeavesTheScreenOpen() {
        val (u, token) = Shop.login(500)
        Shop.order(token, u, "304" to 1)
        val crashes = Vector<Throwable>()
        // Errors that RxJava cannot deliver go to this handler and are collected here instead of
        // being thrown. The handler is reset in finally so later tests use the default again.
        RxJavaPlugins.setErrorHandler { crashes += it }
        try {
            // During the block, the detail endpoint answers with an empty list instead of an
            // order.
            Shop.serving("Point/GetPointTradeDetail", { _, _ -> emptyList<Any>() }) {
                row(orders(orderList(), 0), 0).performClick()
                val detail = Shop.next<OrderDetailActivity>()
                val content = detail.findViewById<ViewGroup>(android.R.id.content)
                // The reply is taken as handled once no LoadingPopupView is left in the content
                // view. Only then can it be checked that the screen stayed open.
                waitFor("reply") { (0 until content.childCount).none { content.getChildAt(it) is LoadingPopupView } }
                assertFalse(detail.isFinishing)
            }
        } finally {
            RxJavaPlugins.setErrorHandler(null)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun detailOfAnUnshippedOrderCancelsItAndRefundsThePoints() {
        val (u, token) = Shop.login(500)
        val id = Shop.order(token, u, "302" to 1, "306" to 1)
        // Ordering 302 x1 + 306 x1 costs 100 + 55 = 155, so 500 drops to 345. Cancelling should
        // restore the full 500.
        assertEquals(345, u.pointValue)
        val list = orderList()
        row(orders(list, 0), 0).performClick()
        val detail = Shop.next<OrderDetailActivity>()
        val button = detail.findViewById<TextView>(R.id.btn_text)
        waitFor("detail") { button.text.toString() == "取消订单" }
        assertEquals("李四", detail.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("北京市北京市海淀区中关村大街1号", detail.findViewById<TextView>(R.id.tv_address).text.toString())
        Shop.assertShows(detail, "环保购物袋", "竹制牙刷", "合计：155积分", "订单编号")

        button.performClick()
        assertToast("订单取消成功")
        assertTrue(detail.isFinishing)
        // After a cancel, tradeState becomes 2 (placed orders start at 0) and the 155 points are
        // returned.
        assertEquals(2, Mall.orders.single { it.id == id }.tradeState)
        assertEquals(500, u.pointValue)
    }
}
