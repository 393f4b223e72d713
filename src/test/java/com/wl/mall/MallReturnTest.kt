/*
 * Covers point order returns: applying for a return from a shipped order's detail, the returns
 * list, and a return's detail, including submitting the return shipment. Orders are placed and
 * shipped through Shop helpers. Returns are applied for with Shop.applyBack and approved or
 * refused with Shop.judge, so each test starts from a chosen return state. Results are checked on
 * screen and in the server's Mall.backs and Mall.orders records. The backState values seen are 0
 * after applying, 2 after approval, and 3 once the shipment is submitted.
 */
package com.wl.mall

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.wl.mall.Shop.assertToast
import com.wl.mall.Shop.row
import com.wl.mall.Shop.waitFor
import com.wl.mall.adapter.BackOrderAdapter
import com.wl.mall.adapter.OrderBackImageAdapter
import com.wl.mall.adapter.OrderListAdapter
import com.wl.mall.adapter.PointChargeBackAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.Mall
import java.io.File

/** Applying for a return, the return list, a return's detail and its shipment. */
@RunWith(RobolectricTestRunner::class)
class MallReturnTest {

    /**
     * Opens the returns list from the mall's tv_03 entry and waits until its adapter holds at
     * least one return.
     */
    private fun backList(): RecyclerView {
        Shop.openMall().findViewById<View>(R.id.tv_03).performClick()
        val rv = Shop.next<PointOrderBackListActivity>().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("returns") { (rv.adapter as BackOrderAdapter).data.isNotEmpty() }
        return rv
    }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as hidden.
     */
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun shippedOrderTakesAReturnWithReasonAndPhoto() {
        val (u, token) = Shop.login(500)
        val id = Shop.order(token, u, "304" to 1, "305" to 2)
        Shop.ship(id)
        Shop.openMall().findViewById<View>(R.id.tv_02).performClick()
        val list = Shop.next<OrderListActivity>()
        list.findViewById<View>(R.id.tv_02).performClick()
        val tabs = { list.supportFragmentManager.fragments.filterIsInstance<OrderListFragment>() }
        // The shipped orders fragment exists only after its tab is shown, so the test waits until
        // both fragments are present.
        waitFor("shipped tab") { tabs().size == 2 }
        val orders = tabs()[1].requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("shipped order") { (orders.adapter as OrderListAdapter).data.isNotEmpty() }
        row(orders, 0).performClick()
        val detail = Shop.next<OrderDetailActivity>()
        Shop.assertShows(detail, "顺丰速运", "SF1001")
        // A shipped order's detail shows the courier and tracking number, and its action button
        // reads 申请退货 rather than the cancel shown for unshipped orders.
        assertEquals("申请退货", detail.findViewById<TextView>(R.id.btn_text).text.toString())
        detail.findViewById<View>(R.id.btn_text).performClick()

        val back = Shop.next<PointChargeBackDetailActivity>()
        val items = back.findViewById<RecyclerView>(R.id.recyclerView).adapter as PointChargeBackAdapter
        waitFor("items") { items.data.size == 2 }
        Shop.assertShows(back, "环保购物袋", "竹制牙刷", "x2")
        back.findViewById<EditText>(R.id.et_reason).setText("尺寸不合适")

        // the camera slot opens the gallery; the gallery answers with one compressed photo
        row(back.findViewById(R.id.rv_image), 0).performClick()
        val app = RuntimeEnvironment.getApplication()
        val gallery = shadowOf(app).nextStartedActivity
        val photo = File(app.cacheDir, "back.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val media = LocalMedia().apply { path = photo.path; compressPath = photo.path; isCompressed = true }
        // The result is delivered to the return screen with the picture library's format, marking
        // the file as already compressed.
        shadowOf(back).receiveResult(gallery, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(media)))
        val images = back.findViewById<RecyclerView>(R.id.rv_image).adapter as OrderBackImageAdapter
        // The first image slot gets an upload/ URL only once the server has stored the photo.
        waitFor("uploaded photo") { images.data[0].imageUrl?.startsWith("upload/") == true }
        // After one photo there are two slots: the uploaded photo with type 1 followed by a slot
        // with type 0.
        assertEquals(listOf(1, 0), images.data.map { it.imgaeType })

        back.findViewById<View>(R.id.btn_apply).performClick()
        assertToast("退货申请已提交")
        assertTrue(back.isFinishing)
        val record = Mall.backs.single { it.userId == u.id }
        assertEquals(0, record.backState)
        assertEquals("尺寸不合适", record.reason)
        assertEquals(listOf(images.data[0].imageUrl), record.images)
        // The return record keeps the ordered counts, 1 of 304 and 2 of 305, and the order's
        // tradeState becomes 3.
        assertEquals(listOf(1, 2), record.lines.map { it.count })
        assertEquals(3, Mall.orders.single { it.id == id }.tradeState)
    }

    @Test
    fun returnListShowsEachReturnWithItsStateAndOpensIt() {
        val (u, token) = Shop.login(1000)
        val first = Shop.order(token, u, "307" to 1).also { Shop.ship(it) }
        val firstBack = Shop.applyBack(token, first)
        val second = Shop.order(token, u, "310" to 1).also { Shop.ship(it) }
        val secondBack = Shop.applyBack(token, second)
        // Only the second return is approved, so the list shows it as 待寄货 while the first stays
        // 待审核.
        Shop.judge(secondBack, true)

        val rv = backList()
        // The list shows the most recent return first, so secondBack comes before firstBack.
        assertEquals(listOf(secondBack, firstBack), (rv.adapter as BackOrderAdapter).data.map { it.id })
        assertEquals("待寄货", row(rv, 0).findViewById<TextView>(R.id.tv_state).text.toString())
        assertEquals("待审核", row(rv, 1).findViewById<TextView>(R.id.tv_state).text.toString())
        Shop.assertShows(rv.context as Activity, "数据线", "不锈钢水杯")

        row(rv, 1).performClick()
        val detail = Shop.next<PointChargeBackDetailActivity>()
        assertEquals(firstBack, detail.intent.getStringExtra("id"))
        Shop.assertShows(detail, "待审核", "不锈钢水杯", "质量问题")
        // A return still awaiting review has its send form hidden.
        assertEquals(false, shown(detail, R.id.ll_send))
    }

    @Test
    fun aFailedLaterPageIsAskedAgainFromItsRow() {
        val (u, token) = Shop.login(500)
        Shop.applyBack(token, Shop.order(token, u, "311" to 1).also { Shop.ship(it) })
        // Expects the page sequence 1, 2, 2 from Shop.retryFailedPage for the returns list: the
        // failed second page is asked for again.
        assertEquals(listOf(1, 2, 2), Shop.retryFailedPage("Point/GetPointBackList") { backList() })
    }

    @Test
    fun returnAwaitingGoodsTakesTheShipment() {
        val (u, token) = Shop.login(500)
        val id = Shop.order(token, u, "308" to 1).also { Shop.ship(it) }
        val backId = Shop.applyBack(token, id, "颜色不喜欢")
        // Approval moves the return to backState 2, where the detail shows the send form and hides
        // the apply section.
        Shop.judge(backId, true)

        row(backList(), 0).performClick()
        val detail = Shop.next<PointChargeBackDetailActivity>()
        waitFor("send form") { shown(detail, R.id.ll_send) }
        Shop.assertShows(detail, "待寄货", "颜色不喜欢", "200积分", "建国路1号仓库")
        assertEquals(false, shown(detail, R.id.ll_apply))

        detail.findViewById<View>(R.id.btn_send).performClick()
        assertToast("请填写完整的寄件信息")
        // An incomplete form is refused on the client with a toast, and the server record stays at
        // 2.
        assertEquals(2, Mall.backs.single { it.id == backId }.backState)

        mapOf(R.id.et_sender_name to "李四", R.id.et_sender_phone to "13900000000",
            R.id.et_express_name to "圆通速递", R.id.et_express_code to "YT2002")
            .forEach { (f, v) -> detail.findViewById<EditText>(f).setText(v) }
        detail.findViewById<View>(R.id.btn_send).performClick()
        assertToast("寄件信息已提交")
        // Once the shipment is accepted the form is hidden and the detail shows 待收货 with the
        // courier details. The record moves to backState 3 and stores the four fields as entered.
        waitFor("shipment shown") { !shown(detail, R.id.ll_send) }
        Shop.assertShows(detail, "待收货", "圆通速递", "YT2002")
        val record = Mall.backs.single { it.id == backId }
        assertEquals(3, record.backState)
        assertEquals(listOf("李四", "13900000000", "圆通速递", "YT2002"),
            listOf(record.senderName, record.senderPhone, record.senderExpressName, record.senderExpressCode))
    }
}
