/*
 * Shows the user's invoices as a paged list with pull-to-refresh and load-more. The field
 * pageIndex is shared by the request methods and the observer, and it decides whether a result
 * replaces the list (page 1) or extends it. Each onResume reloads page 1, so the list is fetched
 * again when the user comes back from the detail or application screens. onCreate registers the
 * observer through initViews and initData before onResume sends the first request. Tapping a row
 * opens InvoiceDetailActivity with that row's id, and the application button opens
 * SelectedOrderActivity.
 */
package com.wl.recycling.ui.invoice

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.ToolbarHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wl.recycling.R
import com.wl.recycling.bean.InvoiceBean
import com.wl.recycling.factory.ViewModelFactory
import com.wl.recycling.ui.invoice.adapter.InvoiceListAdapter

/**
 * This ARouter route lets other modules open this screen by the path "/app/invoice" instead of by
 * class.
 */
@com.alibaba.android.arouter.facade.annotation.Route(path = "/app/invoice")
class InvoiceListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener,
    BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Holds the 1-based number of the page most recently requested; the observer reads it to
     * choose between replacing and appending.
     */
    private var pageIndex = 1

    private lateinit var viewModel: InvoiceViewModel

    private lateinit var adapter: InvoiceListAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_activity_invoice_list)

        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(
            InvoiceViewModel::class.java)

        initViews()
    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        // 系统默认返回键
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)//设置返回箭头
        }
        ToolbarHelper.addMiddleTitle(this, "发票申请", Color.BLACK, toolbar)

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this@InvoiceListActivity)

        adapter = InvoiceListAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter.onItemClickListener = this
        // The adapter calls onLoadMoreRequested when the user scrolls to the end of this
        // RecyclerView.
        adapter.setOnLoadMoreListener(this, findViewById<RecyclerView>(R.id.recyclerView))

        findViewById<Button>(R.id.btn_application).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {

                var intent = Intent(this@InvoiceListActivity,SelectedOrderActivity::class.java)
                startActivity(intent)

            }
        })


        initData()
    }

    private fun initData() {
        viewModel.invoiceList.observe(this, Observer<Result<String>> {
            // The refresh spinner is stopped for every result, whether or not it succeeded.
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            if (it is Result.Success) {
                val data = Gson().fromJson<List<InvoiceBean>>(it.data, object :
                    TypeToken<List<InvoiceBean>>() {}.type)
                // Page 1 comes from either a refresh or onResume, so it replaces all rows; any
                // higher page is added to the rows already shown.
                if (pageIndex == 1) {
                    adapter.setNewData(data)
                } else {
                    // An empty later page marks the end of the list, so the adapter stops asking
                    // for more pages.
                    if (data.isEmpty()) {
                        adapter.loadMoreComplete()
                        adapter.loadMoreEnd()
                    } else {
                        adapter.addData(data)
                        adapter.loadMoreComplete()
                    }
                }
                // The adapter shows this empty view only while it holds no rows.
                adapter.setEmptyView(R.layout.lib_layout_empty_view,
                    findViewById<RecyclerView>(R.id.recyclerView))


            } else if(it is Result.Failure) {
                toast(it.msg)
            }
            // A later page that failed is asked for again when its load-more row is tapped.
            if (it !is Result.Success && pageIndex > 1) {
                // For example, if the request for page 3 fails, pageIndex drops back to 2, and the
                // next load-more request increments it to 3 again; a failure on page 1 leaves
                // pageIndex at 1.
                pageIndex--
                adapter.loadMoreFail()
            }

        })
    }

    override fun onRefresh() {
        pageIndex = 1
        viewModel.getInvoiceList(pageIndex)
    }

    override fun onLoadMoreRequested() {
        // The pre-increment advances the page before the request is sent, so with pageIndex at 1
        // the request is for page 2.
        viewModel.getInvoiceList(++pageIndex)
    }

    override fun onResume() {
        super.onResume()

        // The spinner is turned on by hand here, because no swipe gesture started this load.
        pageIndex = 1
        viewModel.getInvoiceList(pageIndex)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true

    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The click position is used directly as an index into the adapter's data list.
        var invoiceBean = this.adapter.data[position]
        var intent = Intent(this@InvoiceListActivity,InvoiceDetailActivity::class.java)
        // InvoiceDetailActivity reads this value under the same "id" key and sends no request when
        // it is blank.
        intent.putExtra("id",invoiceBean.id)
        startActivity(intent)
    }

    /**
     * The toolbar's back arrow closes this screen, and the event is still passed on to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }





}
