/*
 * Shows the paged list of point records, reached through the router path, with pull-to-refresh and
 * load-more. pageIndex is the only paging state: refresh and resume reset it to 1, and load-more
 * raises it. The single observer on pointRecord uses it to decide whether a result replaces the
 * list or is appended. Every request goes through IntegralViewModel, whose results all arrive at
 * that observer.
 */
package com.valrizo.userlib.ui.integral

import com.alibaba.android.arouter.facade.annotation.Route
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
import com.valrizo.userlib.R
import com.valrizo.userlib.factory.ViewModelFactory
import com.valrizo.userlib.ui.integral.adapter.IntegralRecordAdapter
import com.chad.library.adapter.base.BaseQuickAdapter

@Route(path = "/user/point/detail")
class IntegralRecordActivity : BaseActivity(),SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    private lateinit var viewModel: IntegralViewModel
    private lateinit var adapter: IntegralRecordAdapter

    /**
     * The page last requested, counted from 1; the observer reads it to tell a first page from a
     * later one.
     */
    private var pageIndex = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_integral_record)
        viewModel =
            ViewModelProviders.of(this, ViewModelFactory()).get(IntegralViewModel::class.java)
        initViews()
    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        ToolbarHelper.addMiddleTitle(this, "积分明细", Color.BLACK, toolbar)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.lib_shape_line_divider_transparent_16)!!)
        recyclerView.addItemDecoration(itemDecoration)

        adapter = IntegralRecordAdapter()
        recyclerView.adapter = adapter
        adapter.setOnLoadMoreListener(this, recyclerView)
        adapter.setEmptyView(R.layout.lib_layout_empty_view, recyclerView)
        // Subscribing here, once in onCreate, keeps a single observer for the activity's life;
        // onResume then issues the first request.
        initData()
    }

    private fun initData() {
        viewModel.pointRecord.observe(this, Observer {
            // Any result ends the pull-to-refresh spinner, including the one started by onResume.
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            when (it) {
                is Result.Success -> {
                    // Page 1 replaces the list, so a refresh that returns no records leaves it
                    // empty and shows the empty view.
                    if (pageIndex == 1)
                        adapter.setNewData(it.data)
                    else {
                        // An empty later page means there are no more records: the footer is
                        // switched to its end state so load-more stops asking.
                        if (it.data.isEmpty()) {
                            adapter.loadMoreComplete()
                            adapter.loadMoreEnd()
                        } else {
                            adapter.addData(it.data)
                            adapter.loadMoreComplete()
                        }
                    }
                }
                is Result.Failure -> toast(it.msg)
                is Result.Error -> {
                }
            }
            // A failed later page steps the index back, so the row's retry asks for it again.
            if (it !is Result.Success && pageIndex > 1) {
                pageIndex--
                adapter.loadMoreFail()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Every return to the screen reloads from the first page and shows the spinner, dropping
        // any pages loaded before.
        pageIndex = 1
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        viewModel.getPointRecords(pageIndex)
    }


    override fun onRefresh() {
        pageIndex = 1
        viewModel.getPointRecords(pageIndex)
    }

    override fun onLoadMoreRequested() {
        // Raised before the request so the observer sees the new page; for example, after pages 1
        // and 2 this asks for page 3.
        pageIndex++
        viewModel.getPointRecords(pageIndex)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
