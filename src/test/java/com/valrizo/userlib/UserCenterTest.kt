/*
 * Drives the user centre screen and its settings and about pages through Kit helpers, then checks
 * the screen's text, which activities it starts, and the cache state. Each test that needs an
 * account calls Kit.login first, so the profile comes from that login. The user centre rows live
 * in a RecyclerView inside the fragment_user_center fragment, and the centre helper returns that
 * list together with the activity.
 */
package com.valrizo.userlib

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrizo.common.cache.ACache
import com.valrizo.userlib.ui.about.AboutActivity
import com.valrizo.userlib.ui.address.AddressActivity
import com.valrizo.userlib.ui.center.UserCenterActivity
import com.valrizo.userlib.ui.info.UserInfoActivity
import com.valrizo.userlib.ui.login.LoginActivity
import com.valrizo.userlib.ui.setting.SettingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The user centre, logout, settings (clear cache), about. */
@RunWith(RobolectricTestRunner::class)
class UserCenterTest {

    /**
     * Runs after every test so each test starts with nothing left open by Kit from the one before.
     */
    @After
    fun close() = Kit.closeAll()

    private fun centre(): Pair<UserCenterActivity, RecyclerView> {
        val a = Kit.route("/user/center", UserCenterActivity::class.java)
        // The `!!` makes the test fail right here if the layout has no fragment_user_center
        // fragment. The fragment's root view must itself be the RecyclerView, or the cast throws.
        val rv = a.supportFragmentManager.findFragmentById(R.id.fragment_user_center)!!.view as RecyclerView
        return a to rv
    }

    @Test
    fun centreShowsTheProfileAndOpensItsLinks() {
        val user = Kit.login()
        user.pointValue = 120
        val (a, rv) = centre()
        // Waits for the 积分 label because the points set on the user two lines up only appear after
        // the profile reply arrives, so 120 must show as 积分：120.
        Kit.waitUntil("points") { Kit.texts(a, "积分：120").isNotEmpty() }
        assertEquals(user.nickName, a.findViewById<TextView>(R.id.tv_name).text.toString())
        // Row 0 holds the avatar, and tapping its image, not the whole row, is what opens
        // UserInfoActivity.
        Kit.rows(a, rv)[0].findViewById<android.view.View>(R.id.iv_image).performClick()
        Kit.started(UserInfoActivity::class.java)

        Kit.click(a, "待付款")
        // getIntExtra falls back to 0 when the extra is missing, so a missing currentPage fails
        // this check just as a wrong page would.
        assertEquals(3, Kit.started("com.wl.recycling.ui.order.MyOrderActivity").getIntExtra("currentPage", 0))
        Kit.clickRow(a, rv, "地址管理")
        Kit.started(AddressActivity::class.java)
        Kit.clickRow(a, rv, "个人信息")
        Kit.started(UserInfoActivity::class.java)
        Kit.clickRow(a, rv, "积分商城")
        Kit.started("com.wl.mall.MallActivity")
    }

    @Test
    fun logoutClearsTheLoginAndLinksThenAskForIt() {
        Kit.login()
        val (a, rv) = centre()
        // Logging out needs the row tap and then the 确定 confirmation; the token is expected to be
        // gone only after the confirmation.
        Kit.clickRow(a, rv, "注销登录")
        Kit.click(a, "确定")
        assertNull(ACache.get(Kit.app.cacheDir).getAsString("token"))
        Kit.started(LoginActivity::class.java)

        // Once the token is cleared, a row that needs login (我的礼券) is expected to send the user to
        // LoginActivity as well.
        Kit.clickRow(a, rv, "我的礼券")
        Kit.started(LoginActivity::class.java)
    }

    @Test
    fun aboutShowsTheAppAndItsVersion() {
        val (a, rv) = centre()
        Kit.clickRow(a, rv, "关于我们")
        val about = Kit.next(AboutActivity::class.java)
        // The version line is the app_name string followed by a space and v1.0.
        assertEquals("${about.getString(R.string.app_name)} v1.0", about.findViewById<TextView>(R.id.tv_version).text.toString())
    }

    @Test
    fun settingsMeasureAndClearTheCache() {
        // Writes a 300 KiB file into the cache directory so the size shown on the settings screen
        // has something to measure and then drop.
        val junk = File(Kit.app.cacheDir, "junk.bin").apply { writeBytes(ByteArray(300 * 1024)) }
        val a = Kit.open(SettingActivity::class.java)
        val size = a.findViewById<TextView>(R.id.clear_size)
        val before = size.text.toString()
        a.findViewById<android.view.View>(R.id.clear_cache).performClick()
        // Tapping clear_cache only asks for confirmation, so the file must still exist until 确定 is
        // tapped.
        assertTrue(junk.exists())
        Kit.click(a, "确定")
        assertFalse(junk.exists())
        // The size label is compared with its earlier text rather than a fixed value, because the
        // starting size depends on whatever else is already in the cache directory.
        assertNotEquals(before, size.text.toString())
    }
}
