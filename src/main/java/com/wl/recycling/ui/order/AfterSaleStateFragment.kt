/*
 * Lists the orders of one after-sale state, named by the title argument, with pull-to-refresh and
 * paging. Requests go out through OrderViewModel.getAfterSaleOrderList(title, pageIndex). Results
 * come back through the afterSaleList LiveData observed in initData, which parses them and either
 * replaces or appends rows depending on pageIndex. pageIndex is shared by all paths: onResume and
 * onRefresh set it to 1, onLoadMoreRequested raises it, and a failed later page lowers it. Tapping
 * a row opens OrderDetailActivity with that order's id.
 */
package com.wl.recycling.ui.order

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valrizo.common.base.BaseFragment
import com.valrizo.common.bean.Result
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wl.recycling.R
import com.wl.recycling.bean.OrderInfo
import com.wl.recycling.factory.ViewModelFactory
import com.wl.recycling.ui.order.adapter.OrderStateAdapter
import kotlinx.android.synthetic.main.app_fragment_order_state.*

/**
 * @desc 各个售后状态订单列表
 */
class AfterSaleStateFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
    BaseQuickAdapter.RequestLoadMoreListener, BaseQuickAdapter.OnItemClickListener {

    companion object {
        /**
         * Key under which newInstance stores the title and onCreate reads it back.
         */
        private const val TITLE = "title"

        @JvmStatic
        fun newInstance(title: String): AfterSaleStateFragment {
            val orderFragment = AfterSaleStateFragment()
            val bundle = Bundle()
            bundle.putString(TITLE, title)
            orderFragment.arguments = bundle
            return orderFragment
        }
    }


    // The 1-based page of the latest request. The observer reads it to choose between replacing
    // and appending, so it must still match the request whose result arrives.
    private var pageIndex = 1
    private var title: String? = null
    // This flag and isPrepared gate lazyLoad; both are set only in onResume.
    private var visible = false
    private var isPrepared = false

    private lateinit var adapter: OrderStateAdapter

    private lateinit var viewModel: OrderViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString(TITLE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Created here, before onViewCreated, because initViews ends in initData, which observes
        // this view model.
        viewModel = ViewModelProviders.of(this, ViewModelFactory())
            .get(OrderViewModel::class.java)
        return inflater.inflate(R.layout.app_fragment_order_state, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Reset so that coming back to the tab reloads page 1 and replaces the list.
        pageIndex = 1
        if (userVisibleHint) {
            visible = true
            isPrepared = true
            lazyLoad()
        } else {
            visible = false
        }
    }

    /**
     * 数据懒加载
     */
    private fun lazyLoad() {
        if (!isPrepared || !visible) {
            return
        }
        // The spinner is shown by hand here; the observer clears it on every result.
        swipeRefreshLayout.isRefreshing = true
        viewModel.getAfterSaleOrderList(title, pageIndex)
    }

    /**
     * 初始化视图
     */
    private fun initViews() {
        swipeRefreshLayout.setOnRefreshListener(this)
        adapter = OrderStateAdapter()
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        val itemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(ContextCompat.getDrawable(requireContext(),R.drawable.lib_shape_line_divider_transparent_16)!!)
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.adapter = adapter
        adapter.onItemClickListener = this
        // Bound to recyclerView so that scrolling to the end calls onLoadMoreRequested.
        adapter.setOnLoadMoreListener(this, recyclerView)
        initData()
    }

    /**
     * 初始化数据
     */
    private fun initData() {
        // Tied to viewLifecycleOwner so the observer is dropped with the view; a new view
        // registers a new one.
        viewModel.afterSaleList.observe(viewLifecycleOwner, Observer {
            swipeRefreshLayout.isRefreshing = false
            when (it) {
                is Result.Success -> {
                    // The data is JSON text of an array, and the TypeToken keeps the
                    // List<OrderInfo> element type for Gson.
                    val orderList = Gson().fromJson<List<OrderInfo>>(
                        it.data,
                        object : TypeToken<List<OrderInfo>>() {}.type
                    )
                    // Page 1 replaces all rows. For a later page, an empty result ends paging, so
                    // with pageIndex 3 and no orders no further load-more is raised.
                    if (pageIndex == 1) {
                        adapter.setNewData(orderList)
                    } else {
                        if (orderList.isEmpty()) {
                            adapter.loadMoreComplete()
                            adapter.loadMoreEnd()
                        } else {
                            adapter.addData(orderList)
                            adapter.loadMoreComplete()
                        }
                    }
                    // Set after the data so that the empty layout appears whenever the adapter
                    // holds no rows.
                    adapter.setEmptyView(R.layout.lib_layout_empty_view, recyclerView)
                }
                is Result.Failure -> {
                    toast(it.msg)
                }
            }
            // A later page that failed is asked for again when its load-more row is tapped.
            if (it !is Result.Success && pageIndex > 1) {
                // For example, if page 3 fails, pageIndex returns to 2, so the next load-more asks
                // for page 3 again.
                pageIndex--
                adapter.loadMoreFail()
            }
        })
    }

    override fun onRefresh() {
        // The spinner is not set here because the SwipeRefreshLayout pull has already shown it.
        pageIndex = 1
        viewModel.getAfterSaleOrderList(title, pageIndex)
    }

    override fun onLoadMoreRequested() {
        // Raised before the request so the result is appended; refresh and resume set it back to
        // 1, and a failed page steps it back.
        pageIndex++
        viewModel.getAfterSaleOrderList(title, pageIndex)
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // Uses this fragment's adapter rather than the parameter; a null item puts a null "id"
        // extra.
        val order = this.adapter.getItem(position)
        val intent = Intent(context, OrderDetailActivity::class.java)
        intent.putExtra("id", order?.id)
        startActivity(intent)
    }
}
