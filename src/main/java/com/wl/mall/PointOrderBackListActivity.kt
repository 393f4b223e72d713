/*
 * Shows a paged list of back orders and loads it through OrderViewModel.backOrderList. onResume
 * and pull-to-refresh reset pageIndex to 1, and load-more raises it before each request. The
 * single observer reads pageIndex to decide whether a result replaces the list or is appended to
 * it. For that reason pageIndex must already hold the requested page before getBackOrderList is
 * called. A failure shows a toast and steps the page counter back.
 */
package com.wl.mall

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.ToolbarHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wl.mall.adapter.BackOrderAdapter
import com.wl.mall.bean.BackOrderBean
import com.wl.mall.factory.ViewModelFactory

class PointOrderBackListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener,
    BaseQuickAdapter.RequestLoadMoreListener {

    private lateinit var viewModel: OrderViewModel

    private var pageIndex = 1

    private lateinit var adapter: BackOrderAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point_order_back_list)

        // The ViewModel is scoped to this activity, so it survives configuration changes. It is
        // built through ViewModelFactory.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(OrderViewModel::class.java)

        initView()
    }

    private fun initView() {
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        ToolbarHelper.addMiddleTitle(this, "积分退单", Color.BLACK, toolbar)

        adapter = BackOrderAdapter()

        val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        refreshLayout.setOnRefreshListener(this)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // Binding the listener to the RecyclerView makes the adapter call onLoadMoreRequested when
        // the user scrolls to the end of the list.
        adapter.setOnLoadMoreListener(this, recyclerView)

        val drawable = ContextCompat.getDrawable(this, R.drawable.lib_shape_line_divider_transparent_16)
        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // The !! throws at startup if the divider drawable cannot be loaded.
        itemDecoration.setDrawable(drawable!!)
        recyclerView.addItemDecoration(itemDecoration)

        initEvents()
    }

    private fun initEvents() {
        viewModel.backOrderList.observe(this, Observer {
            val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            // The spinner is stopped for every result, whether it succeeded or failed.
            refreshLayout.isRefreshing = false
            if (it is Result.Success) {
                // it.data is a JSON array string, which is parsed into BackOrderBean items.
                val list = Gson().fromJson<List<BackOrderBean>>(it.data, object : TypeToken<List<BackOrderBean>>() {}.type)
                // Page 1 replaces everything. For example, after pages 1 to 3 are shown, a pull
                // refresh sets pageIndex to 1 and its result replaces all three pages with the
                // first page only.
                if (pageIndex == 1) {
                    adapter.setNewData(list)
                } else {
                    // An empty later page means there is no more data, so loadMoreEnd stops
                    // offering load-more until setNewData resets the list.
                    if (list.isEmpty()) {
                        adapter.loadMoreComplete()
                        adapter.loadMoreEnd()
                    } else {
                        adapter.addData(list)
                        adapter.loadMoreComplete()
                    }
                }
            } else if (it is Result.Failure) {
                toast(it.msg)
            }
            // A failed later page is stepped back, so a tap on the load-more row asks for it again.
            if (it !is Result.Success && pageIndex > 1) {
                pageIndex--
                adapter.loadMoreFail()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Each return to the screen reloads from page 1 and shows the spinner by hand, because no
        // swipe gesture has started it.
        pageIndex = 1

        val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        refreshLayout.isRefreshing = true

        viewModel.getBackOrderList(pageIndex)
    }

    override fun onRefresh() {
        // The swipe gesture already shows the spinner, so this only resets the page and requests
        // again.
        pageIndex = 1
        viewModel.getBackOrderList(pageIndex)
    }

    override fun onLoadMoreRequested() {
        // Pre-increment makes the first load-more request page 2. The observer steps the page
        // counter back if that request fails.
        viewModel.getBackOrderList(++pageIndex)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Ends the activity on the toolbar's up arrow, then lets the superclass handle the
            // item as usual.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

}
