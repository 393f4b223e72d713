/*
 * Shows the coupon screen as three tabs: each tab view gets its own CouponFragment built from the
 * title at the same index, and all fragments share one container. A click on a tab marks only that
 * tab as selected, then shows its fragment and hides the rest. A fragment is added to the
 * container the first time its tab is chosen and is only hidden and shown after that. The first
 * tab is chosen programmatically during setup, and the toolbar's home button closes the screen.
 */
package com.wl.recycling.ui.coupons

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.valrizo.common.base.BaseActivity
import com.valrizo.common.util.ToolbarHelper
import com.wl.recycling.R

import kotlinx.android.synthetic.main.app_activity_coupons.*

@com.alibaba.android.arouter.facade.annotation.Route(path = "/app/coupons")
class CouponsActivity : BaseActivity(), View.OnClickListener {
    private val titles = arrayListOf("未使用", "已使用", "已过期")

    // Filled in the same order as titles, so onClick can reach each tab's fragment by its fixed
    // index 0, 1 or 2.
    private lateinit var fragments: ArrayList<Fragment>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_activity_coupons)
        initViews()
    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        if (null != supportActionBar) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        ToolbarHelper.addMiddleTitle(this, "我的礼券", Color.BLACK, toolbar)


        tv_01.setOnClickListener(this)
        tv_02.setOnClickListener(this)
        tv_03.setOnClickListener(this)

        fragments = arrayListOf()

        // One fragment per title, so the three instances live for the whole activity and keep
        // their state when hidden.
        titles.forEach {
            fragments.add(CouponFragment.newInstance(it))
        }

        // Runs onClick right away, so the first fragment is added and shown at start; it must
        // follow the loop above, or fragments[0] would not exist yet.
        tv_01.performClick()

        initData()
    }

    private fun initData() {
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_01 -> {
                v.isSelected = true
                tv_02.isSelected = false
                tv_03.isSelected = false
                addFragment(fragments[0])
            }
            R.id.tv_02 -> {
                v.isSelected = true
                tv_01.isSelected = false
                tv_03.isSelected = false
                addFragment(fragments[1])
            }
            R.id.tv_03 -> {
                v.isSelected = true
                tv_02.isSelected = false
                tv_01.isSelected = false
                addFragment(fragments[2])
            }
        }
    }



    // Takes an instance from fragments and makes it the only visible one in id_container, all in
    // one committed transaction.
    private fun addFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()

        // Skipping the add for an instance already attached keeps the same fragment from being
        // added twice on repeated clicks.
        if (!fragment.isAdded) {
            transaction.add(R.id.id_container, fragment, fragment.javaClass.simpleName)
        }
        // Hides every fragment the manager holds, including the target; the show below undoes that
        // for the target only.
        for (f in supportFragmentManager.fragments) {
            transaction.hide(f)
        }
        transaction.show(fragment).commit()
    }

    /** Menu  */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Closes the screen, yet the result still comes from super.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
