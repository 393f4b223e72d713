/*
 * Exercises the mall home and its two category tabs, the goods list paging, goods detail with spec
 * choice and add-to-cart, and the point rules page. Shop.login seeds the account's points, and
 * Shop.openMall opens the mall. Shop.serving swaps a server endpoint's handler for the length of a
 * block, and Shop.retryFailedPage drives a page failure and retry. Several tests detach and
 * reattach a fragment and then count toasts, to check that a fragment shown again handles each
 * reply once rather than once per earlier showing. Goods, prices and category names come from the
 * Mall catalogue, e.g. 环保购物袋 at 100 points and 竹制牙刷 at 30.
 */
package com.wl.mall

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.valrizo.common.cache.ACache
import com.valrizo.common.util.SPUtils
import com.wl.mall.Shop.assertToast
import com.wl.mall.Shop.waitFor
import com.wl.mall.adapter.GoodsAdapter
import com.wl.mall.widget.SpecBottomView
import com.wl.recycling.Rec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubserver.Fail
import stubserver.Mall
import stubserver.StubServer

/** The mall home, browsing a category, goods detail with spec and cart, point rules. */
@RunWith(RobolectricTestRunner::class)
class MallBrowseTest {

    /**
     * Waits for the pager to hold both category pages, then for the chosen tab's GoodsAdapter to
     * have data, and only then returns that tab's RecyclerView. The safe calls let the wait run
     * while the fragment view or adapter does not exist yet.
     */
    private fun goods(mall: MallActivity, tab: Int): RecyclerView {
        val pager = mall.findViewById<ViewPager>(R.id.id_viewPager)
        waitFor("pages") { pager.adapter?.count == 2 }
        val fragment = (pager.adapter as FragmentPagerAdapter).getItem(tab)
        waitFor("goods of tab $tab") { (fragment.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter as GoodsAdapter?)?.data?.isNotEmpty() == true }
        return fragment.requireView().findViewById(R.id.recyclerView)
    }

    /**
     * Goods names in adapter order, which is the order the server returned them.
     */
    private fun names(rv: RecyclerView) = (rv.adapter as GoodsAdapter).data.map { it.itemName }

    /**
     * Depth-first pre-order search that checks the view itself first, then each child in index
     * order. It returns the first match, or null if none. The `return it` inside forEach leaves
     * find as soon as any subtree matches.
     */
    private fun find(v: View, cond: (View) -> Boolean): View? {
        if (cond(v)) return v
        if (v is ViewGroup) (0 until v.childCount).forEach { i -> find(v.getChildAt(i), cond)?.let { return it } }
        return null
    }

    @Test
    fun homeShowsCategoriesAndPointsAndOpensEachShortcut() {
        Shop.login(500)
        val mall = Shop.openMall()
        val tabs = mall.findViewById<TabLayout>(R.id.tabLayout)
        waitFor("tabs") { tabs.tabCount == 2 }
        assertEquals(listOf("生活用品", "数码配件"), (0 until 2).map { tabs.getTabAt(it)!!.text.toString() })
        waitFor("points") { mall.findViewById<TextView>(R.id.tv_point).text.toString() == "500" }
        // The points shown on screen are also expected to be saved to SPUtils under pointValue as
        // a string.
        assertEquals("500", SPUtils.getInstance().getString("pointValue", "0"))

        mapOf(
            R.id.iv_car to ShoppingCarActivity::class.java.name,
            R.id.tv_01 to "com.valrizo.userlib.ui.integral.IntegralRecordActivity",
            R.id.tv_02 to OrderListActivity::class.java.name,
            R.id.tv_03 to PointOrderBackListActivity::class.java.name,
            R.id.tv_04 to PointRuleActivity::class.java.name
        ).forEach { (id, screen) ->
            mall.findViewById<View>(id).performClick()
            // Shop.nextName gives the class name of the next started activity. The integral record
            // screen is compared by name only because it belongs to the user library.
            assertEquals(screen, Shop.nextName())
        }
    }

    @Test
    fun eachCategoryListsItsGoodsAndATapOpensTheDetail() {
        Shop.login(0)
        val mall = Shop.openMall()
        assertEquals(listOf("环保购物袋", "竹制牙刷", "不锈钢水杯"), names(goods(mall, 0)))
        // The first category lists the bag at 100积分 and the toothbrush at 30积分 on screen.
        Shop.assertShows(mall, "100积分", "30积分")

        mall.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        val second = goods(mall, 1)
        assertEquals(listOf("数据线", "手机支架"), names(second))
        // The row at index 1 of the second tab is 手机支架, whose goodId is 205 and price 60积分.
        Shop.row(second, 1).performClick()
        val detail = Shop.next<GoodsDetailActivity>()
        assertEquals("205", detail.intent.getStringExtra("goodId"))
        waitFor("detail") { detail.findViewById<TextView>(R.id.tv_name).text.toString() == "手机支架" }
        assertEquals("60积分", detail.findViewById<TextView>(R.id.tv_price).text.toString())
    }

    @Test
    fun mallTabShownAgainTakesEachReplyOnce() {
        Shop.login(300)
        // Opens the mall through the launcher's bottom navigation tab rather than MallActivity, so
        // the fragment sits in the launcher's fragment manager.
        val tab = Rec.tab(Rec.launcher(), R.id.navigation_mall)
        waitFor("points") { tab.requireView().findViewById<TextView>(R.id.tv_point).text.toString() == "300" }
        // Removing the token before the reattach makes the next points request answer 请先登录. The
        // toast count then shows whether that answer was handled once or several times.
        ACache.get(Rec.app.cacheDir).remove("token")
        // commitNow on both the detach and the attach rebuilds the fragment's view right away, so
        // the reload happens before the toast count is read.
        tab.parentFragmentManager.run { beginTransaction().detach(tab).commitNow(); beginTransaction().attach(tab).commitNow() }
        val shown = ShadowToast.shownToastCount()
        assertToast("请先登录")
        assertEquals(shown + 1, ShadowToast.shownToastCount())
    }

    @Test
    fun aFailedLaterPageIsAskedAgainFromItsRow() {
        Shop.login(0)
        // Only requests for category 101 are affected. The test expects the page sequence 1, 2, 2:
        // the second page asked for again after it failed.
        assertEquals(listOf(1, 2, 2), Shop.retryFailedPage("Point/GetItemsPageList", { it.str("classId") == "101" }) { goods(Shop.openMall(), 0) })
    }

    @Test
    fun aCategoryShownAgainTakesEachReplyOnce() {
        Shop.login(0)
        // During the block, category 101 pages after the first throw Fail and every other request
        // goes through own, the normal handler.
        Shop.serving("Point/GetItemsPageList", { req, own -> if (req.str("classId") == "101" && req.int("pageIndex") > 1) throw Fail("网络异常") else own(req) }) {
            val mall = Shop.openMall()
            goods(mall, 0)
            val tab = (mall.findViewById<ViewPager>(R.id.id_viewPager).adapter as FragmentPagerAdapter).getItem(0)
            mall.supportFragmentManager.run { beginTransaction().detach(tab).commitNow(); beginTransaction().attach(tab).commitNow() }
            // Clears the toasts from before the reattach so only those caused after it are
            // counted.
            ShadowToast.reset()
            waitFor("first page") { !tab.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }
            // Scrolling to the last row triggers loading page two, which fails; exactly one toast
            // means only one handler reacted to the failure.
            goods(mall, 0).let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
            waitFor("failed page") { ShadowToast.shownToastCount() > 0 }
            assertEquals(1, ShadowToast.shownToastCount())
        }
    }

    @Test
    fun specRowTappedWhileTheDetailLoadsDoesNothing() {
        Shop.login(0)
        Shop.row(goods(Shop.openMall(), 0), 0).performClick()
        // The detail is opened and its spec row tapped while holding the StubServer monitor. The
        // test passes if nothing breaks and the detail then shows its name.
        val detail = synchronized(StubServer) { Shop.next<GoodsDetailActivity>().also { it.findViewById<View>(R.id.tr_spec).performClick() } }
        waitFor("detail") { detail.findViewById<TextView>(R.id.tv_name).text.toString() == "环保购物袋" }
    }

    @Test
    fun detailWantsASpecThenPutsTheChosenSkuInTheCart() {
        val (u, _) = Shop.login(0)
        val mall = Shop.openMall()
        Shop.row(goods(mall, 0), 0).performClick()
        val detail = Shop.next<GoodsDetailActivity>()
        fun text(id: Int) = detail.findViewById<TextView>(id).text.toString()
        waitFor("detail") { text(R.id.tv_name) == "环保购物袋" }
        assertEquals("100积分", text(R.id.tv_price))

        detail.findViewById<View>(R.id.btn_add_cart).performClick()
        assertToast("请您选择商品规格")
        // Without a chosen spec the add is refused before any cart line is made for this user.
        assertTrue(Mall.carts.none { it.userId == u.id })

        detail.findViewById<View>(R.id.tr_spec).performClick()
        val root = detail.window.decorView
        // The spec popup is found by searching the window's decor view, because the popup is not
        // in the activity's content hierarchy.
        waitFor("spec popup") { find(root) { it is SpecBottomView && it.isShown } != null }
        val popup = find(root) { it is SpecBottomView }!!
        waitFor("spec values") { find(popup) { it is TextView && it.text == "大号" } != null }
        // Picks colour 蓝色 and size 大号, then tv_add raises the count from 1 to 2, giving sku 303
        // with count 2.
        listOf("蓝色", "大号").forEach { v -> find(popup) { it is TextView && it.text == v }!!.performClick() }
        popup.findViewById<View>(R.id.tv_add).performClick()
        popup.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("已选择：“颜色:蓝色,尺寸:大号”", text(R.id.tv_spec))
        assertEquals("2", text(R.id.tv_num))

        detail.findViewById<View>(R.id.btn_add_cart).performClick()
        assertToast("已加入购物车")
        val line = Mall.carts.single { it.userId == u.id }
        // The cart line records the sku matching the chosen colour and size, and the count set in
        // the popup.
        assertEquals("303" to 2, line.skuId to line.buyCount)

        // only 2 in stock: the server refuses a third and the cart keeps its line
        detail.findViewById<View>(R.id.tv_cut).performClick()
        detail.findViewById<View>(R.id.btn_add_cart).performClick()
        assertToast("库存不足")
        // Lowering the count with tv_cut and adding again is refused with 库存不足. The existing line
        // stays at 2, so a refused add neither replaces nor removes it.
        assertEquals(2, Mall.carts.single { it.userId == u.id }.buyCount)
    }

    @Test
    fun pointRulesShowTheRuleText() {
        Shop.login(0)
        Shop.openMall().findViewById<View>(R.id.tv_04).performClick()
        val rules = Shop.next<PointRuleActivity>()
        val text = rules.findViewById<TextView>(R.id.tv_text)
        waitFor("rules") { text.text.contains("积分可在积分商城兑换商品") }
        // The rule text arrives as HTML and must be shown rendered, with no literal <p> tags left.
        assertFalse(text.text.contains("<p>"))
    }
}
