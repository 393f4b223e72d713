/*
 * Shows after-sale orders in tabs, with one AfterSaleStateFragment for each entry of titles. A
 * ViewPager holds the fragments, and its adapter reads fragments and titles by the same position.
 * The TabLayout takes its labels from that adapter. An optional "currentIndex" intent extra picks
 * the tab that is shown first.
 */
package com.wl.recycling.ui.order

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.valrizo.common.base.BaseActivity
import com.wl.recycling.R
import kotlinx.android.synthetic.main.app_activity_after_sale.*

/**
 * @desc 售后订单列表
 */
@com.alibaba.android.arouter.facade.annotation.Route(path = "/app/order/after")
class AfterSaleActivity : BaseActivity() {

    // Each entry is both a tab label and the title handed to its fragment, so the order of the
    // entries fixes the tab positions that "currentIndex" selects.
    private var titles = arrayOf("全部", "等待审核", "审核失败", "审核通过")

    private var fragments = ArrayList<Fragment>()

    private var currentIndex: Int = 0//当前页索引

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_activity_after_sale)
        initViews()
    }

    /**
     * 初始化视图
     */
    private fun initViews() {
        toolbar.setNavigationOnClickListener {
            this.finish()
        }
        // Cleared before filling so that fragments stays the same length as titles, which
        // getPageTitle indexes by the same position.
        fragments.clear()
        for (title in titles) {
            val orderFragment = AfterSaleStateFragment.newInstance(title)
            fragments.add(orderFragment)
        }
        viewPager.adapter = initPagerAdapter()
        // Called after the adapter is set so the tabs are built from its page titles.
        tabLayout.setupWithViewPager(viewPager)

        val extras = this.intent.extras
        if (extras != null) {
            // If the extra is absent, the index stays 0 and the first tab shows; a value of 3
            // opens the fourth tab.
            currentIndex = extras.getInt("currentIndex", 0)
            viewPager.currentItem = currentIndex
        }
    }

    /**
     * 订单显示页面显示适配器
     */
    private fun initPagerAdapter(): FragmentPagerAdapter {
        // With this behavior only the shown page's fragment reaches onResume, which is where
        // AfterSaleStateFragment loads its list.
        return object : FragmentPagerAdapter(
            supportFragmentManager,
            FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return titles[position]
            }
        }
    }
}
