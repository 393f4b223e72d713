/*
 * Shows a paged list of coupons for the user to pick one. Pages are requested through
 * CouponsViewModel.getCouponList, and rows are shown by a CouponsAdapter with pull-to-refresh and
 * load-more. A single observer on couponList parses each Gson result and either replaces or
 * appends rows depending on pageIndex, so pageIndex must be updated before every request. Tapping
 * a coupon whose couponState is 1 posts it on the default EventBus and closes the screen; the pay
 * button only closes it.
 */
package com.wl.recycling.ui.coupons

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wl.recycling.R
import com.wl.recycling.bean.CouponBean
import com.wl.recycling.factory.ViewModelFactory
import com.wl.recycling.ui.coupons.adapter.CouponsAdapter
import kotlinx.android.synthetic.main.app_activity_choose_coupon.*
import org.greenrobot.eventbus.EventBus

@com.alibaba.android.arouter.facade.annotation.Route(path = "/app/coupons/choose")
class ChooseCouponActivity : BaseActivity(),
    SwipeRefreshLayout.OnRefreshListener,
    BaseQuickAdapter.RequestLoadMoreListener,
    BaseQuickAdapter.OnItemClickListener {

    private lateinit var viewModel: CouponsViewModel
    private lateinit var adapter: CouponsAdapter
    /**
     * Page number of the last request, starting at 1; a failed later page steps it back. The observer
     * reads it to choose between replacing and appending the list.
     */
    private var pageIndex = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_activity_choose_coupon)
        viewModel = ViewModelProviders.of(this, ViewModelFactory())
            .get(CouponsViewModel::class.java)
        initViews()
    }

    private fun initViews() {
        setSupportActionBar(id_toolbar)
        supportActionBar?.run {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }


        swipeRefreshLayout.setOnRefreshListener(this)
        adapter = CouponsAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration =
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(
            ContextCompat.getDrawable(this, R.drawable.lib_shape_line_divider_transparent_16)!!
        )
        recyclerView.addItemDecoration(dividerItemDecoration)

        recyclerView.adapter = adapter
        adapter.setOnLoadMoreListener(this, recyclerView)
        // Shown in place of the rows whenever the adapter's data is empty, including after a first
        // page that parses to an empty list.
        adapter.setEmptyView(R.layout.lib_layout_empty_view, recyclerView)
        adapter.onItemClickListener = this

        btn_pay.setOnClickListener {
            finish()
        }

        // The observer is registered once here; the first request comes later from onResume.
        initData()
    }

    private fun initData() {
        viewModel.couponList.observe(this@ChooseCouponActivity, Observer {
            // Clears the spinner for every result, including the one onResume turned on.
            swipeRefreshLayout.isRefreshing = false
            when (it) {
                is Result.Success -> {
                    val data = Gson().fromJson<List<CouponBean>>(
                        it.data, object : TypeToken<List<CouponBean>>() {}.type
                    )
                    // For example, onRefresh sets pageIndex to 1 and its rows replace the list,
                    // while a load-more raises it to 2 and its rows are appended.
                    if (pageIndex == 1) {
                        adapter.setNewData(data)
                    } else {
                        // An empty later page means there is nothing more, so loadMoreEnd stops
                        // further load-more callbacks.
                        if (data.isEmpty()) {
                            adapter.loadMoreComplete()
                            adapter.loadMoreEnd()
                        } else {
                            adapter.addData(data)
                            adapter.loadMoreComplete()
                        }
                    }
                }
                is Result.Failure -> {
                    toast(it.msg)
                }
            }
            // A later page that failed is asked for again when its load-more row is tapped.
            if (it !is Result.Success && pageIndex > 1) {
                pageIndex--
                adapter.loadMoreFail()
            }
        })
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // Reads from the field rather than the nullable parameter; a null item fails the state
        // check and gets the toast.
        val couponBean = this.adapter.getItem(position)
        if (couponBean?.couponState == 1) {
            // Any EventBus subscriber for CouponBean receives the chosen coupon before this screen
            // finishes.
            EventBus.getDefault().post(couponBean)
            finish()
        } else {
            toast("您选择的优惠券不可用")
        }

    }

    override fun onRefresh() {
        pageIndex = 1
        viewModel.getCouponList("未使用", pageIndex)
    }

    override fun onLoadMoreRequested() {
        // The pre-increment keeps pageIndex equal to the page requested, which the observer relies
        // on.
        viewModel.getCouponList("未使用", ++pageIndex)
    }

    override fun onResume() {
        super.onResume()
        // Every return to the foreground reloads from page 1, so previously appended pages are
        // replaced.
        pageIndex = 1
        swipeRefreshLayout.isRefreshing = true
        viewModel.getCouponList("未使用", pageIndex)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home arrow closes the screen, and the item is still passed on to super.
        when (item!!.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
