/*
 * Shows the user's orders in five tabs, each a ViewPager page holding an OrderStateFragment built
 * from its tab title. The pager adapter reads the fragments and titles lists by the same position,
 * so both lists must keep the same length and order. An optional currentPage extra selects the tab
 * to open on.
 */
package com.wl.recycling.ui.order

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.wl.recycling.R

/** 我的订单 */
@com.alibaba.android.arouter.facade.annotation.Route(path = "/app/order/mine")
class MyOrderActivity : AppCompatActivity() {
    private var currentIndex = 0
    /**
     * Array order is tab order. These strings are the same labels that getOrderList maps to
     * stateForQuery codes.
     */
    private var titles = arrayOf("全部", "待接单", "服务中", "待付款", "待评价")
    private var fragments = ArrayList<Fragment>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_activity_my_order)
        initViews()
    }

    private fun initViews() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        // Clearing first keeps exactly one fragment per title if this runs again.
        fragments.clear()
        for (title in titles) {
            fragments.add(OrderStateFragment.newInstance(title))
        }
        findViewById<ViewPager>(R.id.viewPager).adapter = initPagerAdapter()
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.viewPager))


        val bundle = intent.extras
        if (bundle != null) {
            // A missing key falls back to 0, the first tab; for example, currentPage 3 opens 待付款.
            currentIndex = bundle.getInt("currentPage", 0)
            findViewById<ViewPager>(R.id.viewPager).currentItem = currentIndex
        }
    }

    private fun initPagerAdapter(): FragmentPagerAdapter {
        // With this behavior only the visible page's fragment is resumed, while the others stop at
        // STARTED.
        return object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }

            override fun getPageTitle(position: Int): CharSequence {
                return titles[position]
            }
        }
    }
}
