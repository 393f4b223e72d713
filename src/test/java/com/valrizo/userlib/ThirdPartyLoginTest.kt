/*
 * Covers WeChat and Alipay login from the login screen's icons. WeChat's reply is simulated by
 * Kit.wxAnswer, which sends the SDK message and returns the entry intent that was started. An
 * unbound identity leads to the binding screen, where binding a phone by SMS code stores the
 * identity on the account and logs in. A later WeChat login with the same code then logs straight
 * in. Before each test the login screen is made the only task, and all opened screens are closed
 * after it.
 */
package com.valrizo.userlib

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.valrizo.common.cache.ACache
import com.valrizo.userlib.bean.WxInfo
import com.valrizo.userlib.ui.bind.BindingActivity
import com.valrizo.userlib.ui.login.LoginActivity
import com.wl.recycling.wxapi.WXEntryActivity
import com.wl.recycling.wxapi.WxData
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubserver.Accounts

/** WeChat's login answer, WeChat login, Alipay login, binding a phone. */
@RunWith(RobolectricTestRunner::class)
class ThirdPartyLoginTest {

    @Before
    fun loginIsTheOnlyScreen() = Kit.onlyScreen()

    @After
    fun close() = Kit.closeAll()

    /**
     * Builds a SendAuth reply carrying WxData.STATE as its state. errCode defaults to success.
     */
    private fun authResp(code: String, errCode: Int = BaseResp.ErrCode.ERR_OK) = SendAuth.Resp().apply {
        this.errCode = errCode
        this.code = code
        state = WxData.STATE
    }

    /**
     * Collects the String events on EventBus, which is how the entry screen hands on the auth
     * code.
     */
    class CodeListener {
        val codes = ArrayList<String>()

        @Subscribe
        fun onEvent(code: String) {
            codes.add(code)
        }
    }

    @Test
    fun weChatAnswersPostTheCodeOrTellWhyNot() {
        val listener = CodeListener()
        EventBus.getDefault().register(listener)
        try {
            // A successful reply posts its code once and finishes the entry screen.
            val ok = Kit.open(WXEntryActivity::class.java, Kit.wxAnswer(WXEntryActivity::class.java, authResp("code-1")))
            assertEquals(listOf("code-1"), listener.codes)
            assertTrue(ok.isFinishing)

            // A denied reply shows its toast and finishes without posting a code.
            val denied = authResp("", BaseResp.ErrCode.ERR_AUTH_DENIED)
            val d = Kit.open(WXEntryActivity::class.java, Kit.wxAnswer(WXEntryActivity::class.java, denied))
            assertEquals("用户拒绝授权", Kit.toast())
            assertTrue(d.isFinishing)

            val cancelled = authResp("", BaseResp.ErrCode.ERR_USER_CANCEL)
            Kit.open(WXEntryActivity::class.java, Kit.wxAnswer(WXEntryActivity::class.java, cancelled))
            assertEquals("用户取消授权", Kit.toast())
            // After the denied and cancelled replies, only the first code has been posted.
            assertEquals(1, listener.codes.size)
        } finally {
            // Unregistered in finally, so a failed assertion cannot leave the listener subscribed
            // for later tests.
            EventBus.getDefault().unregister(listener)
        }
    }

    /** Login screen → WeChat icon → WeChat's answer → the bind screen for an unknown WeChat user. */
    private fun weChatLogin(code: String): LoginActivity {
        val a = Kit.route("/user/login", LoginActivity::class.java)
        a.findViewById<View>(R.id.iv_icon1).performClick()
        Kit.open(WXEntryActivity::class.java, Kit.wxAnswer(WXEntryActivity::class.java, authResp(code)))
        return a
    }

    @Test
    fun weChatLoginOfAnUnboundUserAsksToBind() {
        // The code embeds a fresh phone number, so no other test sends the same code.
        weChatLogin("wx-" + Kit.phone())
        val bind = Kit.started(BindingActivity::class.java)
        // The bind screen is started with content set to bind and the WeChat user info, whose
        // unionId starts with wxu_. No token is stored yet.
        assertEquals("bind", bind.getStringExtra("content"))
        val wxInfo = bind.getParcelableExtra<WxInfo>("wxInfo")!!
        assertTrue(wxInfo.unionId.startsWith("wxu_"))
        assertEquals(null, Kit.token())
    }

    private fun bindPhone(b: BindingActivity, phone: String) {
        b.findViewById<EditText>(R.id.et_phone).setText(phone)
        b.findViewById<View>(R.id.btn_code).performClick()
        Kit.waitToast("获取验证码成功")
        b.findViewById<EditText>(R.id.et_code).setText(Accounts.smsCodes[phone])
        b.findViewById<View>(R.id.btn_conform).performClick()
        Kit.started("com.wl.recycling.ui.MainActivity2")
    }

    @Test
    fun bindingAPhoneToWeChatLetsTheNextWeChatLoginIn() {
        // The same code is reused for the second login, so the test expects it to resolve to the
        // same WeChat identity.
        val code = "wx-" + Kit.phone()
        weChatLogin(code)
        val b = Kit.next(BindingActivity::class.java)
        val phone = Kit.phone()
        bindPhone(b, phone)
        val user = Accounts.byPhone(phone)!!
        assertTrue(user.wxUnionId.startsWith("wxu_"))
        assertEquals(user.id, Accounts.byToken(Kit.token())!!.id)

        Kit.closeAll()
        // Clearing ACache drops the token, so the second login has to store a new one.
        ACache.get(Kit.app.cacheDir).clear()
        weChatLogin(code)
        Kit.waitUntil("token") { Kit.token() != null }
        assertEquals(user.id, Accounts.byToken(Kit.token())!!.id)
    }

    @Test
    fun alipayLoginOfAnUnboundUserBindsAPhone() {
        val a = Kit.route("/user/login", LoginActivity::class.java)
        // The Alipay icon goes straight to the binding screen, with an open id and an auth code in
        // the intent.
        a.findViewById<View>(R.id.iv_icon2).performClick()
        val intent = Kit.started(BindingActivity::class.java)
        assertNotEquals("", intent.getStringExtra("alipayOpenId"))
        assertNotNull(intent.getStringExtra("authCode"))

        // Built by hand instead of with Kit.open, so the test keeps the controller for newIntent
        // and destroys it itself at the end.
        val c = Robolectric.buildActivity(BindingActivity::class.java, intent).setup()
        val b = c.get()
        // Asked for another screen while open, it shows that one; back returns to a bind form that answers once.
        c.newIntent(Intent(Kit.app, BindingActivity::class.java).putExtra("content", "fast"))
        Kit.waitUntil("sms login form") { b.findViewById<View>(R.id.tv_acc_pwd) != null }
        b.onBackPressed()
        Kit.waitUntil("bind form") { b.findViewById<View>(R.id.btn_conform) != null }
        val phone = Kit.phone()
        // Exactly one toast across the bind shows the rebuilt bind form answered only once, and
        // that toast must not be the authorization error.
        val shown = ShadowToast.shownToastCount()
        bindPhone(b, phone)
        assertEquals(shown + 1, ShadowToast.shownToastCount())
        assertNotEquals("您的授权信息异常！请您重试！", Kit.toast())
        // The bound account now carries the Alipay user id.
        assertTrue(Accounts.byPhone(phone)!!.aliUserId.isNotEmpty())
        c.pause().stop().destroy()
    }
}
