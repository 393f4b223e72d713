/*
 * Runs the points mall screen: a toolbar with a back arrow, a tab strip bound to a ViewPager
 * holding one MallFragment per category, the user's point balance, and four text links to other
 * screens. onCreate creates the view model and the loading popup before initViews, because
 * initViews shows the popup, starts the category and user info requests, and then registers the
 * observers in initEvent. When categories arrive, titles and fragments are rebuilt side by side,
 * and a new pager adapter reads both by position. The balance first shows the cached "pointValue"
 * preference, then is replaced and re-cached when user info arrives.
 */
package com.wl.mall

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.SPUtils
import com.valrizo.common.util.ToolbarHelper
import com.valrizo.common.widget.NiceImageView
import com.google.android.material.tabs.TabLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.wl.mall.bean.PointMallClassBean
import com.wl.mall.factory.ViewModelFactory
import org.json.JSONObject

/**
 * @description 积分商城
 */
@Route(path = "/mall/main")
class MallActivity : BaseActivity(), View.OnClickListener {


    /**
     * Must be assigned in onCreate before initViews runs, since initViews calls it right away.
     */
    private lateinit var viewModel: MallViewModel

    /**
     * titles and fragments are index-aligned: fragments[i] is built from titles[i], and the
     * adapter takes its count from titles but its pages from fragments, so both lists must keep
     * the same length.
     */
    var titles = ArrayList<PointMallClassBean>()
    var fragments = ArrayList<Fragment>()

    private lateinit var loadingView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mall)

        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(MallViewModel::class.java)

        // Built before initViews because initViews calls show() on it.
        loadingView = XPopup.Builder(this).asLoading()

        initViews()
    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        ToolbarHelper.addMiddleTitle(this, "积分商城", Color.BLACK, toolbar)

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.addOnTabSelectedListener(initListener())
        // Only the classList observer dismisses this, on success and on failure alike; the user
        // info result does not affect it.
        loadingView.show()
        viewModel.getPointMallClassList()
        viewModel.loadUserInfo()
        findViewById<NiceImageView>(R.id.iv_car).setOnClickListener {
            var intent = Intent(this,ShoppingCarActivity::class.java)
            startActivity(intent)
        }
        // Shows the balance cached from an earlier load, or "0" when nothing is stored, until the
        // user info response replaces it.
        val point = SPUtils.getInstance().getString("pointValue", "0")
        findViewById<TextView>(R.id.tv_point).text = point.toString()
        findViewById<TextView>(R.id.tv_01).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_02).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_03).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_04).setOnClickListener(this)
        initEvent()
    }

    private fun initEvent() {
        viewModel.classList.observe(this, Observer{
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    // Both lists are cleared before refilling so a repeated emission rebuilds the
                    // tabs instead of appending. For example, three categories give three titles
                    // and three fragments.
                    fragments.clear()
                    titles.clear()
                    titles.addAll(it.data)
                    it.data.forEach { title ->
                        fragments.add(MallFragment.newInstance(title))
                    }
                    // A fresh adapter is set on each success, and setupWithViewPager then rebuilds
                    // the tabs from getPageTitle.
                    findViewById<ViewPager>(R.id.id_viewPager).adapter = initAdapter()
                    findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.id_viewPager))
                }

                is Result.Failure -> {
                    // A failure with no message shows an empty toast rather than skipping it.
                    toast(it.msg ?: "")
                }
            }
        })

        viewModel.userInfo.observe(this, Observer{
            when (it) {
                is Result.Success -> {
                    // optString yields an empty string when "pointValue" is absent, and that value
                    // is then both cached and displayed.
                    val jsonObject = JSONObject(it.data)
                    val pointValue = jsonObject.optString("pointValue")
                    SPUtils.getInstance().put("pointValue", pointValue)
                    findViewById<TextView>(R.id.tv_point).text = pointValue.toString()
                }
                is Result.Failure -> {
                    toast(it.msg ?: "")
                }
            }
        })
    }

    /**
     * A selected tab gets a bold 16sp custom TextView in the main color. Unselecting clears
     * customView so the tab returns to its default look, and reselecting rebuilds the custom view.
     */
    private fun initListener() = object : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab) {
            onTabSelected(tab)
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
            tab.customView = null
        }

        override fun onTabSelected(tab: TabLayout.Tab) {
            val textView = TextView(this@MallActivity)
            textView.textSize = 16f
            textView.setTextColor(ContextCompat.getColor(this@MallActivity,R.color.color_main))
            textView.text = tab.text
            textView.setTypeface(Typeface.DEFAULT_BOLD)
            tab.customView = textView
        }

    }

    /**
     * tv_01 opens its screen through an ARouter path, while the other three links start activities
     * in this module with explicit intents.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_01 -> {
                //积分明细
                ARouter.getInstance().build("/user/point/detail").navigation()
            }
            R.id.tv_02 -> {
                val intent = Intent(this,OrderListActivity::class.java)
                startActivity(intent)
            }
            R.id.tv_03 -> {
                val intent = Intent(this,PointOrderBackListActivity::class.java)
                startActivity(intent)
            }
            R.id.tv_04 -> {
                //积分规则
                val intent = Intent(this,PointRuleActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Pages are held through supportFragmentManager. getCount uses titles.size while getItem
     * indexes fragments, which is why the two lists must match.
     */
    private fun initAdapter(): PagerAdapter = object : FragmentPagerAdapter(supportFragmentManager) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return titles.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position].name
        }
    }

    /**
     * The toolbar's up arrow finishes the activity. The call still falls through to super and
     * returns its result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
