/*
 * Shows one paged order list for the title given to newInstance, with pull-to-refresh and
 * load-more. Resume, refresh and load-more each set pageIndex and then call getOrderList. All
 * results come back through the single orderList observer, which parses the JSON string into
 * OrderInfo items. That observer decides from pageIndex whether to replace or append the items. It
 * is registered at the end of initViews, after the adapter it writes to has been created.
 */
package com.wl.mall

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valrizo.common.base.BaseFragment
import com.valrizo.common.bean.Result
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.wl.mall.adapter.OrderListAdapter
import com.wl.mall.bean.OrderInfo
import com.wl.mall.factory.ViewModelFactory

class OrderListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
    BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Read from arguments in onCreate and passed to every getOrderList call. It stays null when
     * the fragment was built without newInstance.
     */
    private var title: String? = null

    private lateinit var adapter: OrderListAdapter
    private lateinit var viewModel: OrderViewModel

    /**
     * This is a 1-based page number. The observer reads it when a result arrives, so it must be
     * set before each request.
     */
    private var pageIndex = 1

    companion object {

        /**
         * The title goes into the arguments bundle, so it is restored when the system recreates
         * the fragment.
         */
        fun newInstance(title: String): OrderListFragment {
            val fragment = OrderListFragment()
            val bundle = Bundle()
            bundle.putString("title", title)
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString("title")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so each tab has its own view model and orderList.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(OrderViewModel::class.java)
        return inflater.inflate(R.layout.fragment_order_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        adapter = OrderListAdapter()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // The adapter calls onLoadMoreRequested when this RecyclerView nears its end.
        adapter.setOnLoadMoreListener(this, requireView().findViewById(R.id.recyclerView))
        val drawable =
            ContextCompat.getDrawable(requireContext(), R.drawable.lib_shape_line_divider_transparent_16)
        val dividerItemDecoration =
            DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        // The divider drawable is used as the gap between rows.
        dividerItemDecoration.setDrawable(drawable!!)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addItemDecoration(dividerItemDecoration)
        initEvent()
    }

    private fun initEvent() {
        // Every result, success or not, first stops the refresh spinner.
        viewModel.orderList.observe(this, Observer {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                false
            if (it is Result.Success) {
                Logger.d(it.data)
                val items: MutableList<OrderInfo> =
                    Gson().fromJson(it.data, OrderListItemType().type)
                // The empty view is set only after a success, so it does not appear while the
                // first page is loading.
                adapter.setEmptyView(R.layout.lib_layout_empty_view, requireView().findViewById(R.id.recyclerView))
                // At page 1 the items replace the current list. At page 2 or later, an empty page
                // calls loadMoreEnd and no further pages are requested, while a non-empty page is
                // appended.
                if (pageIndex == 1) {
                    adapter.setNewData(items)
                } else {
                    if (items.isEmpty()) {
                        adapter.loadMoreComplete()
                        adapter.loadMoreEnd()
                    } else {
                        adapter.addData(items)
                        adapter.loadMoreComplete()
                    }
                }
            } else if (it is Result.Failure) {
                // Only Failure shows a message; other non-success results show nothing.
                toast(it.msg)
            }
            // A failed later page is stepped back, so a tap on the load-more row asks for it again.
            if (it !is Result.Success && pageIndex > 1) {
                // For example, if page 3 fails, pageIndex drops back to 2 and the next load-more
                // requests 3 again. A failed page 1 leaves pageIndex at 1.
                pageIndex -= 1
                adapter.loadMoreFail()
            }
        })
    }

    /**
     * Each resume restarts from page 1. The spinner is turned on here because setting isRefreshing
     * from code does not call onRefresh.
     */
    override fun onResume() {
        super.onResume()
        pageIndex = 1
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        viewModel.getOrderList(title, pageIndex)
    }

    /**
     * The swipe gesture already shows the spinner, so only the page needs resetting.
     */
    override fun onRefresh() {
        pageIndex = 1
        viewModel.getOrderList(title, pageIndex)
    }

    /**
     * The increment happens before the request, so the observer sees a page above 1 and appends.
     */
    override fun onLoadMoreRequested() {
        pageIndex += 1
        viewModel.getOrderList(title, pageIndex)
    }

}
