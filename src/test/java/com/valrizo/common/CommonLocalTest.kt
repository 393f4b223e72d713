/*
 * Robolectric tests of the common library against the real application. Login state follows a
 * "token" key in the ACache store opened on cacheDir, and a Context-opened ACache is a separate
 * store. The other tests cover SPUtils defaults, the mobile-number check and mask, folder sizing
 * and cleaning in DataCleanManger, and single selection in FlowLayout.
 */
package com.valrizo.common

import com.valrizo.common.cache.ACache
import com.valrizo.common.util.ArithUtil
import com.valrizo.common.util.DataCleanManger
import com.valrizo.common.util.RegexUtils
import com.valrizo.common.util.SPUtils
import com.valrizo.common.util.Utils
import com.valrizo.common.widget.FlowLayout
import com.wl.recycling.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The stores, checks and widgets of the common library, as the screens use them. */
@RunWith(RobolectricTestRunner::class)
class CommonLocalTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun loginFollowsTheTokenInTheCacheDirStore() {
        val tokenStore = ACache.get(app.cacheDir)
        // A fresh cacheDir store holds no token, so the user counts as logged out.
        assertFalse(Utils.isLogin())
        tokenStore.put("token", "abc")
        assertEquals("abc", tokenStore.getAsString("token"))
        // isLogin turns true once "token" is in the cacheDir store, so it reads this store.
        assertTrue(Utils.isLogin())

        // The Context store is a store of its own.
        ACache.get(app).put("currentOrderId", "42")
        assertEquals("42", ACache.get(app).getAsString("currentOrderId"))
        assertNull(tokenStore.getAsString("currentOrderId"))
        ACache.get(app).remove("currentOrderId")
        assertNull(ACache.get(app).getAsString("currentOrderId"))

        // clear removes every key, which also logs the user out.
        tokenStore.clear()
        assertNull(tokenStore.getAsString("token"))
        assertFalse(Utils.isLogin())
    }

    @Test
    fun spUtilsKeepsStringsWithTheirDefaults() {
        val sp = SPUtils.getInstance()
        // A missing key with no default comes back as "".
        assertEquals("", sp.getString("pushId"))
        assertEquals("0", sp.getString("pointValue", "0"))
        sp.put("pointValue", "120")
        // A new getInstance call sees the value, so the instance shares stored data.
        assertEquals("120", SPUtils.getInstance().getString("pointValue", "0"))
    }

    @Test
    fun phoneNumbersAreCheckedAndMasked() {
        assertTrue(RegexUtils.isMobileExact("13800001234"))
        // Rejected for starting with 12. The next check fails a number that is only ten digits
        // long.
        assertFalse(RegexUtils.isMobileExact("12800001234"))
        assertFalse(RegexUtils.isMobileExact("1380000123"))
        assertFalse(RegexUtils.isMobileExact(""))
        // The middle four of eleven digits become stars: 138 + **** + 1234.
        assertEquals("138****1234", ArithUtil.hintPhone("13800001234"))
        assertEquals("", ArithUtil.hintPhone(""))
    }

    @Test
    fun cacheSizeCountsAllFilesAndCleaningEmptiesTheFolders() {
        val a = File(app.cacheDir, "clean-a").apply { mkdirs() }
        val b = File(app.filesDir, "clean-b/sub").apply { mkdirs() }
        File(a, "1").writeBytes(ByteArray(1024))
        File(b, "2").writeBytes(ByteArray(2048))
        // Sizes are summed over both paths, including b's nested subfolder: 1024 + 2048 = 3072
        // bytes, shown as "3.00KB".
        assertEquals("3.00KB", DataCleanManger.getFolderSizeFormat(a.path, b.parentFile!!.path))
        DataCleanManger.cleanCustomCache(arrayOf(a.path, b.parentFile!!.path))
        assertEquals("0B", DataCleanManger.getFolderSizeFormat(a.path, b.parentFile!!.path))
        // Cleaning empties the folder but keeps the folder itself.
        assertTrue(a.isDirectory)
    }

    @Test
    fun flowLayoutSelectsOneValueAtATime() {
        val flow = FlowLayout(app)
        // Selection mode is set before the items are built from the texts.
        flow.setSelect(true)
        flow.setTextViewFormat(listOf("红色", "蓝色"), null, R.drawable.lib_shape_line_divider_transparent_1)
        // Nothing is selected until an item is clicked.
        assertNull(flow.itemSelected)
        flow.getChildAt(0).performClick()
        assertEquals("红色", flow.itemSelected)
        flow.getChildAt(1).performClick()
        assertEquals("蓝色", flow.itemSelected)
        // Selecting the second item clears the first, so only one value is held at a time.
        assertFalse(flow.getChildAt(0).isSelected)
    }
}
