/*
 * Covers the profile screen reached by the /user/info route and the edit screens it opens. The
 * checks look at the shown fields, the avatar picker result, the edits to nickname, real name,
 * password and phone, the Alipay and WeChat binding hand-offs, and deregistration. Each test logs
 * in through Kit and then changes or reads the returned user object, whose fields the server side
 * updates. Because replies arrive asynchronously, state changes are awaited with Kit.waitUntil or
 * Kit.waitToast before any assertion.
 */
package com.valrizo.userlib

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.entity.LocalMedia
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.valrizo.userlib.bean.WxInfo
import com.valrizo.userlib.ui.bind.BindingActivity
import com.valrizo.userlib.ui.info.UserInfoActivity
import com.valrizo.userlib.ui.info.edit.EditActivity
import com.valrizo.userlib.ui.login.LoginActivity
import com.wl.recycling.wxapi.WXEntryActivity
import com.wl.recycling.wxapi.WxData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.Accounts
import java.io.File

/** Profile and avatar, editing nickname / name / password / phone, binding WeChat / Alipay, deregistration. */
@RunWith(RobolectricTestRunner::class)
class UserInfoTest {

    /**
     * Runs after every test so no activity opened through Kit leaks into the next test.
     */
    @After
    fun close() = Kit.closeAll()

    /**
     * Reads a TextView's text as a plain String so comparisons don't depend on the CharSequence
     * type.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun profileShowsTheAccountAndUploadsANewAvatar() {
        val user = Kit.login()
        user.realName = "李四"
        user.aliUserId = "2088000000000001"
        val a = Kit.route("/user/info", UserInfoActivity::class.java)
        // Waiting on the real name shows the profile reply has been applied; the other fields are
        // then read without waiting.
        Kit.waitUntil("profile") { text(a, R.id.tv_name) == "李四" }
        assertEquals(user.nickName, text(a, R.id.tv_nickname))
        // Only checks that the raw stored number is not what is displayed, without fixing the
        // exact displayed form.
        assertNotEquals(user.phoneNumber, text(a, R.id.tv_phone))
        // A non-empty aliUserId on the user should show the Alipay row as 已绑定. WeChat was never
        // set, so it should show 未绑定.
        assertEquals("已绑定", text(a, R.id.tv_ali_state))
        assertEquals("未绑定", text(a, R.id.tv_wx_state))

        // Tapping the avatar row starts the picture picker for a result; the shadow captures that
        // request so the test can answer it.
        a.findViewById<View>(R.id.tr_image).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        val photo = File(a.cacheDir, "avatar.jpg")
        // Writes a real 8x8 JPEG so the chosen file holds valid image data for the upload.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The picture is marked as compressed with compressPath set, so the screen can read the
        // path it expects to upload.
        val media = LocalMedia().apply { path = photo.path; compressPath = photo.path; isCompressed = true }
        // Delivers the picker's result to the very intent that was started, using the picture
        // library's own result format.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(media)))
        // headImage gets an upload/ prefix only after the server has stored the file, so this wait
        // covers both the upload and the profile save.
        Kit.waitUntil("avatar saved") { user.headImage.startsWith("upload/") }
        assertEquals(PictureConfig.CHOOSE_REQUEST, pick.requestCode)
    }

    /**
     * Opens the profile again each time and taps the given row, returning the EditActivity that
     * the row starts.
     */
    private fun edit(row: Int): EditActivity {
        val a = Kit.route("/user/info", UserInfoActivity::class.java)
        a.findViewById<View>(row).performClick()
        return Kit.next(EditActivity::class.java)
    }

    @Test
    fun editsNicknameNamePasswordAndPhone() {
        val user = Kit.login()
        var e = edit(R.id.tr_nickname)
        e.findViewById<EditText>(R.id.et_text).setText("新昵称")
        e.findViewById<View>(R.id.btn_conform).performClick()
        // The nickname change is checked on the server-side user only after the success toast,
        // since the save is asynchronous.
        Kit.waitToast("修改成功")
        assertEquals("新昵称", user.nickName)

        e = edit(R.id.tr_name)
        e.findViewById<EditText>(R.id.et_text).setText("王五")
        e.findViewById<View>(R.id.btn_conform).performClick()
        Kit.waitUntil("real name") { user.realName == "王五" }

        e = edit(R.id.tr_password)
        e.findViewById<EditText>(R.id.et_password).setText("abcdef")
        e.findViewById<EditText>(R.id.et_password_again).setText("abcdef")
        e.findViewById<View>(R.id.btn_conform).performClick()
        // With the old password left empty, the confirm tap should only put an error on
        // et_old_password and not send anything.
        assertEquals(e.getString(R.string.user_old_password_empty), e.findViewById<EditText>(R.id.et_old_password).error.toString())
        // Gives 123456 as the old password; the change to abcdef is then expected on the
        // server-side user.
        e.findViewById<EditText>(R.id.et_old_password).setText("123456")
        e.findViewById<View>(R.id.btn_conform).performClick()
        Kit.waitUntil("password") { user.password == "abcdef" }

        e = edit(R.id.tr_phone)
        val old = user.phoneNumber
        // Kit.phone supplies the new number, which must differ from the current one so both code
        // requests are separate entries in Accounts.smsCodes.
        val new = Kit.phone()
        e.findViewById<EditText>(R.id.et_old_phone).setText(old)
        e.findViewById<View>(R.id.btn_code).performClick()
        e.findViewById<EditText>(R.id.et_phone_again).setText(new)
        e.findViewById<View>(R.id.btn_code_2).performClick()
        // The two code buttons send separate requests, so the test waits until both numbers have a
        // code before copying them into the form.
        Kit.waitUntil("both codes") { Accounts.smsCodes[old] != null && Accounts.smsCodes[new] != null }
        e.findViewById<EditText>(R.id.et_code).setText(Accounts.smsCodes[old])
        e.findViewById<EditText>(R.id.et_code_2).setText(Accounts.smsCodes[new])
        e.findViewById<View>(R.id.btn_conform).performClick()
        // After a phone change the screen asks the user to log in again, and LoginActivity is
        // expected to start.
        Kit.waitToast("修改成功，请您重新登录！")
        assertEquals(new, user.phoneNumber)
        Kit.started(LoginActivity::class.java)
    }

    @Test
    fun bindsAlipayAndWeChatFromTheProfile() {
        Kit.login()
        val a = Kit.route("/user/info", UserInfoActivity::class.java)
        a.findViewById<View>(R.id.tr_ali).performClick()
        val ali = Kit.started(BindingActivity::class.java)
        assertEquals("bind", ali.getStringExtra("content"))
        // The Alipay binding screen is opened in bind mode with a non-empty alipayOpenId extra.
        assertNotEquals("", ali.getStringExtra("alipayOpenId"))

        a.findViewById<View>(R.id.tr_weChat).performClick()
        // Builds the WeChat auth reply; its state must equal WxData.STATE for WXEntryActivity to
        // pass it on. The code is made unique with Kit.phone.
        val resp = SendAuth.Resp().apply { code = "wx-" + Kit.phone(); state = WxData.STATE }
        // Opens WXEntryActivity with the reply packed by Kit.wxAnswer, as if WeChat had called
        // back after the row tap.
        Kit.open(WXEntryActivity::class.java, Kit.wxAnswer(WXEntryActivity::class.java, resp))
        val wx = Kit.started(BindingActivity::class.java)
        // The binding screen started from the WeChat callback must carry a WxInfo parcel.
        assertNotNull(wx.getParcelableExtra<WxInfo>("wxInfo"))
    }

    @Test
    fun deregistrationIsAcceptedAfterConfirming() {
        Kit.login()
        val a = Kit.route("/user/info", UserInfoActivity::class.java)
        a.findViewById<View>(R.id.tr_logout).performClick()
        // Deregistration goes through a 确定 confirmation before anything is sent.
        Kit.click(a, "确定")
        assertEquals("您的提交的请求，我们已受理！请耐心等待！", Kit.toast())
        // After the accepted request the profile screen closes itself.
        assertTrue(a.isFinishing)
    }
}
