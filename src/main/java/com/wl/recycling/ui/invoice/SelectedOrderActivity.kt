/*
 * Shows a paged, pull-to-refresh list of orders that can be invoiced, and lets the user select
 * some and continue to ApplyInvoiceActivity. onResume, onRefresh and onLoadMoreRequested set
 * pageIndex and call InvoiceViewModel.getOrderList. The single orderList observer set in initData
 * then uses pageIndex to choose between replacing and appending the adapter's data. Selection
 * lives in each OrderInfo's isSelect flag, which the select-all checkbox and the next button read
 * and write.
 */
package com.wl.recycling.ui.invoice

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.ToolbarHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wl.recycling.R
import com.wl.recycling.bean.OrderInfo
import com.wl.recycling.factory.ViewModelFactory
import com.wl.recycling.ui.invoice.adapter.SelectedOrderAdapter
import kotlinx.android.synthetic.main.app_activity_selected_order.*

class SelectedOrderActivity : BaseActivity(),
    SwipeRefreshLayout.OnRefreshListener,
    BaseQuickAdapter.RequestLoadMoreListener {


    private lateinit var viewModel: InvoiceViewModel
    private lateinit var adapter: SelectedOrderAdapter
    // Page numbers start at 1. onResume and onRefresh reset it to 1, load-more raises it, and a
    // non-Success result on a later page lowers it again.
    private var pageIndex = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.app_activity_selected_order)
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(InvoiceViewModel::class.java)
        initViews()
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Any new intent without FLAG_ACTIVITY_CLEAR_TOP closes this screen. A CLEAR_TOP intent
        // keeps it open.
        if ((intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            finish()
        }
    }

    private fun initViews() {
        val toolBar:Toolbar = findViewById(R.id.id_toolbar)
            setSupportActionBar(toolBar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        ToolbarHelper.addMiddleTitle(this, "选择订单", Color.BLACK, toolBar)

        val swipeRefreshLayout: SwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener(this)
        adapter = SelectedOrderAdapter()
        adapter.setOnLoadMoreListener(this, recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val decoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        decoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.lib_shape_line_divider_transparent_1)!!)
        recyclerView.addItemDecoration(decoration)
        recyclerView.adapter = adapter
        // Sets isSelect on every item loaded so far to the checkbox state. Pages loaded afterwards
        // keep their own flags.
        cb_all.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                if (cb_all.isChecked) {
                    adapter.data.forEach {
                        it.isSelect = true
                    }
                    adapter.notifyDataSetChanged()
                } else {
                    adapter.data.forEach {
                        it.isSelect = false
                    }
                    adapter.notifyDataSetChanged()
                }
            }
        })
        btn_next.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                //计算总金额
                var totalPrice = 0F
                var ids = ""
                adapter.data.forEach {
                    if (it.isSelect) {
                        totalPrice += it.totalPrice
                        ids += "${it.id},"
                    }
                }
                // ids stays empty only when no order is selected.
                if (ids.isEmpty()) {
                    toast("请您选择需要开票的订单")
                    return
                }
                // Drops the trailing comma added after the last id.
                ids = ids.substring(0, ids.length - 1)
                val intent = Intent(this@SelectedOrderActivity, ApplyInvoiceActivity::class.java)
                intent.putExtra("totalMoney",totalPrice)
                intent.putExtra("ids", ids)
                startActivity(intent)

            }
        })
        initData()
    }

    private fun initData() {
        viewModel.orderList.observe(this, Observer { result ->
            swipeRefreshLayout.isRefreshing = false
            when (result) {
                is Result.Success -> {
                    val type = object : TypeToken<List<OrderInfo>>() {}.type
                    val orderInfoList = Gson().fromJson<List<OrderInfo>>(result.data, type)
                    // Page 1 replaces the whole list, so a refresh also clears earlier selections.
                    if (pageIndex == 1) {
                        adapter.setNewData(orderInfoList)
                    } else {
                        // An empty later page ends paging, and the adapter stops asking for more.
                        if (orderInfoList.isEmpty()) {
                            adapter.loadMoreComplete()
                            adapter.loadMoreEnd()
                        } else {
                            adapter.addData(orderInfoList)
                            adapter.loadMoreComplete()
                        }
                    }
                    // The empty view appears only when the adapter has no items.
                    adapter.setEmptyView(R.layout.lib_layout_empty_view, recyclerView)
                }
                is Result.Failure -> {
                    toast(result.msg)
                }
            }
            // A later page that failed is asked for again when its load-more row is tapped.
            if (result !is Result.Success && pageIndex > 1) {
                // Example: if page 3 fails, pageIndex goes back to 2, so the next load-more asks
                // for 3 again.
                pageIndex--
                adapter.loadMoreFail()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // This also runs right after onCreate and whenever the user returns from
        // ApplyInvoiceActivity, so the list reloads from page 1 each time.
        pageIndex = 1
        swipeRefreshLayout.isRefreshing = true
        viewModel.getOrderList(pageIndex)
    }

    override fun onRefresh() {
        pageIndex = 1
        viewModel.getOrderList(pageIndex = pageIndex)
    }

    // pageIndex is raised before the request, so the observer treats the result as a later page.
    override fun onLoadMoreRequested() {
        pageIndex += 1
        viewModel.getOrderList(pageIndex = pageIndex)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item!!.itemId
        // The toolbar's up arrow closes this screen.
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

}
