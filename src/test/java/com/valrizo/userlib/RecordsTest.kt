/*
 * Checks the violation list and detail, the points record, failed-page retries and face entry.
 * Each test starts with Kit.login, which creates a logged-in user on the stub server. Records go
 * in through the stub's machine endpoint with Kit.post, or straight through Accounts. Screens are
 * reached either from the user centre's menu rows or by ARouter path, and every opened activity is
 * closed after each test.
 */
package com.valrizo.userlib

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrizo.common.app.Constant
import com.valrizo.userlib.ui.center.UserCenterActivity
import com.valrizo.userlib.ui.face.FaceActivity
import com.valrizo.userlib.ui.integral.IntegralRecordActivity
import com.valrizo.userlib.ui.violation.ViolationDetailActivity
import com.valrizo.userlib.ui.violation.ViolationListActivity
import com.wl.recycling.Rec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.Accounts
import stubserver.obj
import java.io.File

/** Violations, the points record, face entry. */
@RunWith(RobolectricTestRunner::class)
class RecordsTest {

    @After
    fun close() = Kit.closeAll()

    /**
     * Opens the user centre and taps the menu row with the given label. The menu is the fragment's
     * root view, cast to a RecyclerView, and the screen it starts is then picked up with Kit.next.
     */
    private fun fromCentre(label: String) {
        val a = Kit.route("/user/center", UserCenterActivity::class.java)
        val rv = a.supportFragmentManager.findFragmentById(R.id.fragment_user_center)!!.view as RecyclerView
        Kit.clickRow(a, rv, label)
    }

    @Test
    fun violationsListAndDetail() {
        val u = Kit.login()
        // The request carries no address or station name, yet the list and detail must show them
        // for code JQ0002.
        Kit.post("stub/machine/violation", obj("phoneNumber" to u.phoneNumber, "code" to "JQ0002",
            "imageUrl" to "upload/v1.jpg,upload/v2.jpg", "videoUrl" to "upload/v1.mp4", "createTime" to "2020-06-01 08:00:00"))
        fromCentre("违规记录")
        val list = Kit.next(ViolationListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        Kit.waitUntil("violation") { Kit.rows(list, rv).any { Kit.rowText(it).contains("北京市朝阳区望京街10号") } }
        Kit.clickRow(list, rv, "望京街10号")

        val detail = Kit.next(ViolationDetailActivity::class.java)
        Kit.waitUntil("detail") { Kit.texts(detail, "违规图片").isNotEmpty() }
        // The station name and phone share one field, separated by four spaces.
        assertEquals("望京回收站    ${u.phoneNumber}", detail.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("2020-06-01 08:00:00", detail.findViewById<TextView>(R.id.tv_time).text.toString())
        // Exactly one view shows the video heading, because a video URL was sent.
        assertEquals(listOf("违规视频"), Kit.texts(detail, "违规视频").map { it.text.toString() })
        detail.findViewById<View>(R.id.iv_play).performClick()
        // The play button starts the picture library's video player with the video path exactly as
        // sent.
        assertEquals("upload/v1.mp4", Kit.started("com.luck.picture.lib.PictureVideoPlayActivity").getStringExtra("videoPath"))
    }

    @Test
    fun failedPageOfViolationsIsAskedAgain() {
        val u = Kit.login()
        // Eleven violations are stored before the list opens, and Rec.pageRetried then runs its
        // check on the list's RecyclerView.
        repeat(11) { Kit.post("stub/machine/violation", obj("phoneNumber" to u.phoneNumber, "code" to "JQ0002")) }
        val list = Kit.open(ViolationListActivity::class.java)
        Rec.pageRetried(list.findViewById(R.id.recyclerView))
    }

    @Test
    fun failedPageOfPointsIsAskedAgain() {
        val u = Kit.login()
        // Adds points 1 through 11 with order numbers R0 through R10, since the repeat index
        // starts at zero.
        repeat(11) { Accounts.addPoints(u, it + 1, "回收赠送积分", "R$it") }
        val a = Kit.route("/user/point/detail", IntegralRecordActivity::class.java)
        Rec.pageRetried(a.findViewById(R.id.recyclerView))
    }

    @Test
    fun pointsRecordListsGainsAndSpendings() {
        val u = Kit.login()
        Accounts.addPoints(u, 30, "回收赠送积分", "R1001")
        Accounts.addPoints(u, -10, "积分兑换", "M2002")
        val a = Kit.route("/user/point/detail", IntegralRecordActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows are counted by the order-number label, so only record rows are taken.
        Kit.waitUntil("records") { Kit.rows(a, rv).count { Kit.rowText(it).contains("订单编号") } == 2 }
        val rows = Kit.rows(a, rv).map { Kit.rowText(it) }.filter { it.contains("订单编号") }
        // The record added last appears as the first row, with its minus sign and order number.
        assertTrue(rows[0], rows[0].contains("积分兑换") && rows[0].contains("订单编号：M2002") && rows[0].contains("-10"))
        assertTrue(rows[1], rows[1].contains("回收赠送积分") && rows[1].contains("30"))
    }

    @Test
    fun faceEntryUploadsTheSavedPhoto() {
        val u = Kit.login()
        // Writes a 16 by 16 PNG to pic.png in the cache dir before the face screen opens, as the
        // saved photo that apply uploads.
        File(Kit.app.cacheDir, "pic.png").outputStream().use {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        fromCentre("人脸认证")
        val face = Kit.next(FaceActivity::class.java)
        // Answering the permission request with empty arrays must leave the camera view hidden.
        face.onRequestPermissionsResult(1, arrayOf(), IntArray(0))
        assertEquals(View.GONE, face.findViewById<View>(R.id.camera).visibility)
        face.findViewById<View>(R.id.btn_apply).performClick()
        // The user's faceImage is filled only once the upload is stored, and it must point to an
        // uploaded file under Constant.HOST.
        Kit.waitUntil("face stored") { u.faceImage.isNotEmpty() }
        assertTrue(u.faceImage, u.faceImage.startsWith(Constant.HOST + "upload/"))
    }
}
