/*
 * Exercises the login screen's password, register and SMS-code flows, plus the first-password form
 * on the binding screen, against the stub server's Accounts. Before each test the login screen is
 * made the device's only task, and every opened activity is closed afterwards. Screens are reached
 * by ARouter path through Kit.route. Success is judged by the token Kit.token reads from ACache
 * and the account Accounts maps it to. The start of the main screen, matched by class name, and
 * the toasts shown are checked as well.
 */
package com.valrizo.userlib

import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.valrizo.common.util.SPUtils
import com.valrizo.userlib.ui.bind.BindingActivity
import com.valrizo.userlib.ui.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubserver.Accounts

/** Password login, register, SMS-code login, the first password. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Kept as a class-name string because Kit.started matches the started intent's component class
     * name.
     */
    private val main = "com.wl.recycling.ui.MainActivity2"

    /**
     * Runs before each test so the login screen is the only activity in the task.
     */
    @Before
    fun loginIsTheOnlyScreen() = Kit.onlyScreen()

    @After
    fun close() = Kit.closeAll()

    @Test
    fun passwordLoginChecksThePhoneThenLogsIn() {
        // The account is created directly in Accounts without logging in, so no token exists until
        // the screen logs in.
        val user = Accounts.create(Kit.phone(), "123456")
        val a = Kit.route("/user/login", LoginActivity::class.java)
        // To the register tab and back: the login form is built anew and must answer each result once.
        a.findViewById<View>(R.id.tv_register).performClick()
        Kit.waitUntil("register form") { a.findViewById<View>(R.id.et_phone) != null }
        // Back from the register tab returns to the login form rather than leaving the screen. The
        // test waits until the username field is back in the view tree.
        a.onBackPressed()
        Kit.waitUntil("login form") { a.findViewById<View>(R.id.username) != null }
        val username = a.findViewById<EditText>(R.id.username)
        val login = a.findViewById<Button>(R.id.login)

        // A seven-digit number sets the field error and keeps login disabled, even though the
        // password is valid.
        username.setText("1380000")
        a.findViewById<EditText>(R.id.password).setText("123456")
        assertEquals(a.getString(R.string.invalid_phone), username.error.toString())
        assertFalse(login.isEnabled)

        username.setText(user.phoneNumber)
        a.findViewById<EditText>(R.id.password).setText("654321")
        // Counted before the wrong-password attempt. Exactly one more toast shows the rebuilt form
        // answered the failed result only once.
        val shown = ShadowToast.shownToastCount()
        login.performClick()
        Kit.waitToast("密码错误")
        assertEquals(shown + 1, ShadowToast.shownToastCount())
        a.findViewById<EditText>(R.id.password).setText("123456")
        assertTrue(login.isEnabled)
        login.performClick()
        // Login completes asynchronously: the token appears in ACache only after the server
        // answers, and it must map back to the same account.
        Kit.waitUntil("token") { Kit.token() != null }
        assertEquals(user.id, Accounts.byToken(Kit.token())!!.id)
        assertEquals(user.nickName, SPUtils.getInstance().getString("nickName"))
        Kit.started(main)
        // A successful login starts the main screen and finishes the login screen.
        assertTrue(a.isFinishing)
    }

    @Test
    fun registerNeedsCodeAndAgreementThenReturnsToLogin() {
        val a = Kit.route("/user/login", LoginActivity::class.java)
        a.findViewById<View>(R.id.tv_register).performClick()
        Kit.waitUntil("register form") { a.findViewById<View>(R.id.et_phone) != null }
        val phone = Kit.phone()
        a.findViewById<EditText>(R.id.et_phone).setText(phone)
        // Requesting a code makes the stub server keep it in Accounts.smsCodes under this phone,
        // where the test reads it back below.
        a.findViewById<View>(R.id.btn_code).performClick()
        Kit.waitToast("获取验证码成功")
        a.findViewById<EditText>(R.id.et_password).setText("abcdef")
        a.findViewById<EditText>(R.id.et_password_again).setText("abcdef")
        val register = a.findViewById<Button>(R.id.btn_register)
        assertTrue(register.isEnabled)
        // Passwords that no longer match stay refused, whichever field is edited last.
        a.findViewById<EditText>(R.id.et_password).setText("abcdeg")
        assertFalse(register.isEnabled)
        // Setting the same phone again must not re-enable register while the two passwords still
        // differ.
        a.findViewById<EditText>(R.id.et_phone).setText(phone)
        assertFalse(register.isEnabled)
        a.findViewById<EditText>(R.id.et_password).setText("abcdef")
        assertTrue(register.isEnabled)

        register.performClick()
        // The checks run in order: the empty code is refused first, then the unchecked agreement.
        assertEquals("验证码不能为空", Kit.toast())
        a.findViewById<EditText>(R.id.et_code).setText(Accounts.smsCodes[phone])
        register.performClick()
        assertEquals("您还没同意我们的服务条款", Kit.toast())

        // Opening the terms and pressing the agree button in the dialog ticks the agreement box.
        a.findViewById<View>(R.id.tv_text).performClick()
        Kit.click(a, "同意")
        assertTrue(a.findViewById<CheckBox>(R.id.checkbox).isChecked)
        register.performClick()
        Kit.waitToast("注册成功！请您登陆")
        assertEquals("abcdef", Accounts.byPhone(phone)!!.password)
        Kit.waitUntil("login form") { a.findViewById<View>(R.id.username) != null }
        // After a successful register, the login tab title is bold, which marks the login tab as
        // the active one again.
        assertEquals(Typeface.BOLD, a.findViewById<android.widget.TextView>(R.id.tv_login).typeface.style and Typeface.BOLD)
    }

    /**
     * Shared SMS-login path. The forget link opens the binding screen, an empty code is refused,
     * and then the stored code logs in. It returns the binding screen so callers can continue on
     * it.
     */
    private fun smsLogin(phone: String): BindingActivity {
        val a = Kit.route("/user/login", LoginActivity::class.java)
        a.findViewById<View>(R.id.forget).performClick()
        val b = Kit.next(BindingActivity::class.java)
        b.findViewById<EditText>(R.id.et_phone).setText(phone)
        b.findViewById<View>(R.id.btn_code).performClick()
        Kit.waitToast("获取验证码成功")
        b.findViewById<View>(R.id.login).performClick()
        assertEquals("验证码不能为空", Kit.toast())
        b.findViewById<EditText>(R.id.et_code).setText(Accounts.smsCodes[phone])
        b.findViewById<View>(R.id.login).performClick()
        Kit.waitUntil("token") { Kit.token() != null }
        return b
    }

    @Test
    fun smsCodeLoginOfAnAccountWithPassword() {
        val user = Accounts.create(Kit.phone(), "123456")
        smsLogin(user.phoneNumber)
        assertEquals(user.id, Accounts.byToken(Kit.token())!!.id)
        // An account that already has a password goes straight on to the main screen.
        Kit.started(main)
    }

    @Test
    fun smsCodeLoginOfANewAccountSetsTheFirstPassword() {
        val phone = Kit.phone()
        val b = smsLogin(phone)
        // A new account created by the SMS login is shown a set-password form on the same binding
        // screen.
        Kit.waitUntil("set password form") { b.findViewById<View>(R.id.et_password) != null }
        b.findViewById<EditText>(R.id.et_password).setText("654321")
        b.findViewById<EditText>(R.id.et_password_again).setText("654321")
        // Changing the first field after both fields match disables confirm again.
        b.findViewById<EditText>(R.id.et_password).setText("654320")
        assertFalse(b.findViewById<View>(R.id.btn_conform).isEnabled)
        b.findViewById<EditText>(R.id.et_password).setText("654321")
        b.findViewById<View>(R.id.btn_conform).performClick()
        Kit.waitToast("您已成功设置密码")
        assertEquals("654321", Accounts.byPhone(phone)!!.password)
        Kit.started(main)
    }
}
