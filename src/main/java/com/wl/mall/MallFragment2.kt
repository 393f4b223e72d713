/*
 * Hosts the points mall: a category tab bar with one MallFragment page per category, a point
 * balance, and shortcut buttons. initViews starts the category and user-info requests and then
 * registers observers in initEvent. LiveData still hands the latest value to an observer that is
 * added late, so that order works. Each successful category result rebuilds the parallel titles
 * and fragments lists and sets a fresh pager adapter. The balance is shown at once from the
 * SPUtils cache and is then replaced, and re-cached, when user info arrives.
 */
package com.wl.mall

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter
import com.alibaba.android.arouter.launcher.ARouter
import com.valrizo.common.base.BaseFragment
import com.valrizo.common.bean.Result
import com.valrizo.common.util.SPUtils
import com.google.android.material.tabs.TabLayout
import com.wl.mall.adapter.GoodsAdapter
import com.wl.mall.bean.PointMallClassBean
import com.wl.mall.factory.ViewModelFactory
import kotlinx.android.synthetic.main.fragment_mall_2.*
import org.json.JSONObject

/**
 * 积分商城
 */
class MallFragment2: BaseFragment(), View.OnClickListener {

    private var title: PointMallClassBean? = null
    private var adapter: GoodsAdapter? = null
    private lateinit var viewModel: MallViewModel
    /**
     * Parallel to fragments by index. getCount and getPageTitle read this list, and getItem reads
     * fragments.
     */
    var titles = arrayListOf<PointMallClassBean>()
    var fragments = arrayListOf<Fragment>()

    companion object {
        fun newInstance(title: PointMallClassBean): MallFragment2 {
            val args = Bundle()
            args.putParcelable("title", title)
            val fragment = MallFragment2()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getParcelable("title")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(MallViewModel::class.java)
        return inflater.inflate(R.layout.fragment_mall_2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews() {
        tabLayout.addOnTabSelectedListener(initListener())
        // Fired before the observers exist. The result is delivered once initEvent observes
        // classList.
        viewModel.getPointMallClassList()

        viewModel.loadUserInfo()
        iv_car.setOnClickListener {
            val intent = Intent(context, ShoppingCarActivity::class.java)
            startActivity(intent)
        }
        // Shows the cached balance, or "0" when none is stored, until loadUserInfo answers.
        val point = SPUtils.getInstance().getString("pointValue", "0")
        tv_point.text = "$point"

        tv_01.setOnClickListener(this)
        tv_02.setOnClickListener(this)
        tv_03.setOnClickListener(this)
        tv_04.setOnClickListener(this)
        initEvent()
    }

    private fun initListener(): TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
        return object : TabLayout.OnTabSelectedListener {
            /**
             * Reselecting rebuilds the same bold custom view as a fresh selection.
             */
            override fun onTabReselected(tab: TabLayout.Tab) {
                onTabSelected(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // Clearing the custom view returns the tab to the TabLayout's default text style.
                tab.customView = null
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // The selected tab is marked by swapping in a 16sp bold TextView in the main color
                // with the tab's text.
                val view = TextView(context)
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                // context!! throws if this runs while the fragment is detached.
                view.setTextColor(ContextCompat.getColor(context!!, R.color.color_main))
                view.text = tab.text
                // 加粗
                view.typeface = Typeface.DEFAULT_BOLD
                tab.customView = view
            }
        }
    }

    private fun initEvent() {
        viewModel.classList.observe(viewLifecycleOwner, Observer {
            when(it) {
                is Result.Success -> {
                    // Both lists are cleared and refilled together so their indices stay aligned.
                    // Each category gets a new MallFragment.
                    fragments.clear()
                    titles.clear()
                    titles.addAll(it.data)
                    it.data.forEach {
                        fragments.add(MallFragment.newInstance(it))
                    }
                    // The adapter is set first so that setupWithViewPager builds the tabs from
                    // getPageTitle.
                    id_viewPager.adapter = initAdapter()
                    tabLayout.setupWithViewPager(id_viewPager)
                }
                is Result.Failure -> toast(it.msg)
            }
        })
        viewModel.userInfo.observe(viewLifecycleOwner, Observer {
            when(it) {
                is Result.Success -> {
                    // it.data is a JSON object string. optString gives "" when pointValue is
                    // missing, and that "" is then cached and shown.
                    val json = JSONObject(it.data)
                    val pointValue = json.optString("pointValue")
                    SPUtils.getInstance().put("pointValue", pointValue)
                    tv_point.text = pointValue
                }
                is Result.Failure -> toast(it.msg)
            }
        })
    }

    private fun initAdapter(): PagerAdapter {
        // Uses childFragmentManager so the category pages are nested in this fragment. getItem
        // hands back the instances that were already built.
        return object: FragmentPagerAdapter(childFragmentManager) {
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

    }

    override fun onClick(v: View) {
        when(v.id) {
            // The point detail screen is reached through an ARouter path. The other buttons use
            // explicit Intents.
            R.id.tv_01 -> ARouter.getInstance().build("/user/point/detail").navigation()
            R.id.tv_02 -> {
                val intent = Intent(context, OrderListActivity::class.java)
                startActivity(intent)
            }
            R.id.tv_03 -> {
                val intent = Intent(context, PointOrderBackListActivity::class.java)
                startActivity(intent)
            }
            R.id.tv_04 -> {
                val intent = Intent(context, PointRuleActivity::class.java)
                startActivity(intent)
            }
        }
    }

}
