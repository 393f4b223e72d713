/*
 * Robolectric tests that start the app through its launcher intent and check the bottom-navigation
 * shell, both home tabs, how location clients are held, and the notices screen against the stub
 * server. Each test begins with Rec.launcher(), which grants location, fixes the device at
 * Rec.LAT/LNG with a geocoder place, and builds the activity the manifest resolves for the
 * launcher intent. Server answers arrive on other threads, so any check that depends on them goes
 * through waitFor, which idles the main looper until the condition holds or ten seconds pass.
 * Started screens are read from the application shadow's queue with nextName or nextIntent, and
 * each read dequeues one start.
 */
package com.wl.recycling

import android.location.LocationManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valrizo.userlib.ui.center.UserCenterFragment
import com.wl.mall.MallFragment2
import com.wl.recycling.Rec.assertShows
import com.wl.recycling.Rec.row
import com.wl.recycling.Rec.text
import com.wl.recycling.Rec.waitFor
import com.wl.recycling.ui.MainActivity
import com.wl.recycling.ui.MainActivity2
import com.wl.recycling.ui.home.HomeFragment
import com.wl.recycling.ui.home.HomeFragment2
import com.wl.recycling.ui.home.adapter.HomeAdapter
import com.wl.recycling.ui.notice.NoticeActivity
import com.wl.recycling.ui.notice.adapter.NoticeAdapter
import com.wl.recycling.ui.order.MyOrderActivity
import com.wl.recycling.ui.widget.ImageAttentionView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.Recycling

/** The app shell, home v1, home v2 with the nearest machine, notices. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceGeocoder::class])
class RecyclingHomeTest {

    @Test
    fun launcherShowsFourTabsStartingAtHome2AndIsTheMainRoute() {
        val main = Rec.launcher()
        val menu = main.findViewById<BottomNavigationView>(R.id.nav_view).menu
        // Titles are collected in menu order and compared as a list, so both their order and the
        // count of four tabs are checked.
        assertEquals(listOf("首页", "回收", "积分商城", "我的"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // Polled rather than read once, since the navigation host's primary fragment is what
        // counts as shown.
        waitFor("start tab") { Rec.shown(main) is HomeFragment2 }

        // Rec.tab selects the item, asserts that the navigation destination id matches, and waits
        // for the resumed fragment of that destination's class, so each check ties a tab id to its
        // fragment class.
        assertTrue(Rec.tab(main, R.id.navigation_home) is HomeFragment)
        assertTrue(Rec.tab(main, R.id.navigation_mall) is MallFragment2)
        assertTrue(Rec.tab(main, R.id.navigation_user_center) is UserCenterFragment)
        assertTrue(Rec.tab(main, R.id.navigation_home2) is HomeFragment2)

        // The route is resolved by ARouter, and the started-activity queue shows which class it
        // opened.
        ARouter.getInstance().build("/app/main").navigation()
        assertEquals(MainActivity2::class.java.name, Rec.nextName())
    }

    @Test
    fun home1ListsGoodsAndOpensItsShortcuts() {
        val main = Rec.launcher()
        val home = Rec.tab(main, R.id.navigation_home).requireView()
        val rv = home.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = rv.adapter as HomeAdapter
        waitFor("goods") { adapter.data.isNotEmpty() }
        val first = adapter.data[0]
        // Row 0 is the header used below, so the first goods item sits at adapter position 1.
        val item = row(rv, 1)
        assertEquals(first.itemName, item.findViewById<TextView>(R.id.tv_title).text.toString())
        // The price label is the point value followed by 积分; a point value of 120 would show as
        // "120积分".
        assertEquals("${first.point}积分", item.findViewById<TextView>(R.id.tv_price).text.toString())
        item.performClick()
        val detail = Rec.nextIntent()
        // Comparing pairs checks the detail class and its goodId extra in one assertion.
        assertEquals("com.wl.mall.GoodsDetailActivity" to first.id, detail.component!!.className to detail.getStringExtra("goodId"))

        val header = row(rv, 0)
        // The label is filled from the place Rec.device puts in the geocoder, which arrives later,
        // so it is waited for.
        waitFor("place") { header.findViewById<TextView>(R.id.tv_location).text.toString() == "北京市海淀区" }
        header.findViewById<View>(R.id.tv_item_01).performClick()
        assertShows(main, "敬请期待！")
        header.findViewById<View>(R.id.tv_item_02).performClick()
        assertEquals(MainActivity::class.java.name, Rec.nextName())
        // While signed out, this shortcut opens login; after Rec.login stores a token, the same
        // click opens the mall.
        header.findViewById<View>(R.id.tv_item_04).performClick()
        assertEquals("com.valrizo.userlib.ui.login.LoginActivity", Rec.nextName())
        Rec.login()
        header.findViewById<View>(R.id.tv_item_04).performClick()
        assertEquals("com.wl.mall.MallActivity", Rec.nextName())
        header.findViewById<View>(R.id.tv_more_02).performClick()
        assertEquals("com.wl.mall.MallActivity", Rec.nextName())
    }

    @Test
    fun home2ShowsTheNearestMachineAndOpensItsShortcuts() {
        // Signing in before the launcher starts means home 2 already has a stored token when it
        // first loads.
        Rec.login()
        val main = Rec.launcher()
        waitFor("machine") { text(main, R.id.tv_device_num) == "设备编号：JQ0001" }
        assertEquals("北京市", text(main, R.id.tv_location))
        assertEquals("北京市海淀区", text(main, R.id.tv_location2))
        // The expected text is computed with the stub's own distance function from the device fix
        // to the machine point, truncated by toInt, so a distance of 190.7 would be shown as
        // "约190米".
        val metres = Recycling.distance(Rec.LAT, Rec.LNG, 39.984, 116.318).toInt()
        assertEquals("约${metres}米", text(main, R.id.tv_distance))

        mapOf(R.id.iv_mall to "com.wl.mall.MallActivity", R.id.iv_visit to MainActivity::class.java.name,
            R.id.iv_quick_search to MyOrderActivity::class.java.name, R.id.iv_msg to NoticeActivity::class.java.name
        ).forEach { (id, screen) ->
            main.findViewById<View>(id).performClick()
            // nextName dequeues each start, so every click is checked only against the screen it
            // opened.
            assertEquals(screen, Rec.nextName())
        }
        main.findViewById<View>(R.id.iv_attention).performClick()
        // The popup has no id to look up, so it is found by type under the window's decor view.
        waitFor("attention popup") { Rec.find<ImageAttentionView>(main.window.decorView)?.isShown == true }
    }

    @Test
    fun theHomeTabsLocateWithOneClientWhileTheyAreShown() {
        val main = Rec.launcher()
        // The LocationManager shadow lists its registered update listeners, which are counted here
        // as location clients.
        val lm = shadowOf(Rec.app.getSystemService(LocationManager::class.java))
        waitFor("home 2 located") { text(main, R.id.tv_location) == "北京市" }
        // This count is taken while home 2 is the only tab shown.
        val one = lm.locationUpdateListeners.size
        val home2 = Rec.shown(main)!!
        val home = Rec.tab(main, R.id.navigation_home)
        val label = row(home.requireView().findViewById(R.id.recyclerView), 0).findViewById<TextView>(R.id.tv_location)
        // Waiting for home 2's view to be gone keeps its client out of the count taken on home.
        waitFor("home located, home 2 gone") { label.text.toString() == "北京市海淀区" && home2.view == null }
        // Clearing the label and clicking it makes home locate again, three times; the listener
        // count must not grow with each request.
        repeat(3) {
            label.text = ""
            label.performClick()
            waitFor("located again") { label.text.toString() == "北京市海淀区" }
        }
        val onHome = lm.locationUpdateListeners.size
        Rec.tab(main, R.id.navigation_mall)
        waitFor("home gone") { home.view == null }
        // This guards against the equality below passing trivially with zero clients.
        assertTrue(one > 0)
        // The count on home equals the count on home 2, and it drops to zero once home's view is
        // destroyed by the switch to the mall.
        assertEquals(listOf(one, 0), listOf(onHome, lm.locationUpdateListeners.size))
    }

    @Test
    fun noticesListTheServersNotices() {
        Rec.launcher().findViewById<View>(R.id.iv_msg).performClick()
        val notices = Rec.next<NoticeActivity>()
        val adapter = notices.findViewById<RecyclerView>(R.id.recyclerView).adapter as NoticeAdapter
        // The stub serves two notices, and the screen's texts are checked once both are bound.
        waitFor("notices") { adapter.data.size == 2 }
        assertShows(notices, "上门回收服务已覆盖海淀区、朝阳区。", "回收纸板每公斤赠送10积分，积分可在商城兑换好物。", "2020-05-02 10:00:00")
        // the row of the type-1 notice, recycled for the type-0 one, shows the type-0 icon again
        val held = notices.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1) as BaseViewHolder
        // Binding position 0 into position 1's holder recycles the row directly; createdFromResId
        // reports which drawable resource was set.
        adapter.onBindViewHolder(held, 0)
        assertEquals(R.drawable.app_ic_notice_icon_1, shadowOf(held.getView<ImageView>(R.id.iv_image).drawable).createdFromResId)
        notices.findViewById<View>(R.id.iv_back).performClick()
        // The back button finishes the notices screen.
        assertTrue(notices.isFinishing)
    }
}
