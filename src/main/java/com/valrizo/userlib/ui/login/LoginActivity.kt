/*
 * Hosts login and register in one activity, with a toolbar that has an up arrow and two tab
 * labels. Clicking a label restyles both labels and moves the navigation controller between the
 * two fragments. A label's bold typeface doubles as its selected flag, so the click handlers and
 * onBackPressed must keep size, color and weight in step. A new intent without CLEAR_TOP closes
 * the activity.
 */
package com.valrizo.userlib.ui.login

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import com.valrizo.common.base.BaseActivity
import com.valrizo.userlib.R
import com.baidu.techain.ac.Callback
import com.baidu.techain.ac.TH
import com.wl.recycling.wxapi.WxLogin
import kotlinx.android.synthetic.main.user_activity_login.*

@Route(path = "/user/login")
open class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, since the toolbar lookup, the synthetic tv_
        // views and findNavController all read from it.
        setContentView(R.layout.user_activity_login)
        WxLogin.initWx(this)
        initView()
    }

    private fun initView() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        val controller = findNavController(R.id.nav_host)
        tv_register.setOnClickListener {
            // A bold register label means register is already selected, so a repeat tap returns
            // before restyling or navigating again.
            if (tv_register.typeface != null && tv_register.typeface.isBold) {
                return@setOnClickListener
            }
            // Selected label is 32sp, dark and bold; the other drops to 24sp, light and normal
            // weight.
            tv_register.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
            tv_register.setTextColor(Color.parseColor("#FF101010"))
            tv_register.typeface = Typeface.DEFAULT_BOLD
            tv_login.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            tv_login.setTextColor(Color.parseColor("#FFCCCCCC"))
            tv_login.typeface = Typeface.DEFAULT
            controller.navigate(R.id.action_fragment_login_to_fragment_register)
        }
        tv_login.setOnClickListener {
            if (tv_login.typeface != null && tv_login.typeface.isBold) {
                return@setOnClickListener
            }
            tv_login.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
            tv_login.setTextColor(Color.parseColor("#FF101010"))
            tv_login.typeface = Typeface.DEFAULT_BOLD
            tv_register.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            tv_register.setTextColor(Color.parseColor("#FFCCCCCC"))
            tv_register.typeface = Typeface.DEFAULT
            if (controller.currentDestination?.id != R.id.action_fragment_register_to_fragment_login) {
                controller.navigate(R.id.action_fragment_register_to_fragment_login)
            }
        }

    }

    override fun onStart() {
        super.onStart()
        // 通过反射调用setPushActive
        val types = arrayOfNulls<Class<*>>(1)

        // The array has one slot, so it holds a single boolean primitive class, matching the one
        // false argument passed below.
        for (j in types.indices) {
            types[j] = Boolean::class.javaPrimitiveType
        }
        TH.tinvoke(100019, "setPushActive", object : Callback() {
            override fun onEnd(vararg objects: Any?): Any? {
                // Both callbacks just print their first argument and return null.
                println("setPushActive onEnd:" + objects[0])
                return null
            }

            override fun onError(vararg objects: Any?): Any? {
                println("setPushActive onError:" + objects[0])
                return null
            }
        }, types, false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        //Intent.FLAG_ACTIVITY_CLEAR_TOP这个Flag表示清除此activity之上的其他Activity
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP == 0) {
            this.finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // The home item triggers back handling, yet the return value still comes from super, so
        // the item is not reported as consumed here.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // After default back handling, the labels are reset to the login-selected style, the same
        // one tv_login's click applies.
        tv_login.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
        tv_login.setTextColor(Color.parseColor("#FF101010"))
        tv_login.typeface = Typeface.DEFAULT_BOLD
        tv_register.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        tv_register.setTextColor(Color.parseColor("#FFCCCCCC"))
        tv_register.typeface = Typeface.DEFAULT
    }
}
