/*
 * Shows one tab of paged orders, where the title given to newInstance is the filter sent with
 * every list request. Pages come through OrderViewModel and are shown by OrderStateAdapter.
 * onCreateView must build the view model before initViews runs, because initData subscribes to
 * orderList there. The first load in onResume, pull to refresh and load more each only set
 * pageIndex and call getOrderList. The single observer then uses the current pageIndex to decide
 * whether a response replaces the list or is appended. Tapping a row opens OrderDetailActivity
 * with the order id.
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

class OrderStateFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
	BaseQuickAdapter.RequestLoadMoreListener, BaseQuickAdapter.OnItemClickListener {

	// Set together with visible in onResume; lazyLoad requests nothing unless both are true.
	private var isPrepared: Boolean = false
	private var visible = false
	private var title: String? = null
	// 1-based page of the latest request. The observer reads it when a response arrives, so its
	// value at that moment decides whether the response replaces or extends the list.
	private var pageIndex = 1
	private lateinit var viewModel: OrderViewModel
	private lateinit var adapter: OrderStateAdapter

	companion object {
		private const val TITLE = "title"

		@JvmStatic
		fun newInstance(title: String) = OrderStateFragment().apply {
			arguments = Bundle().apply {
				putString(TITLE, title)
			}
		}
	}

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
		viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(OrderViewModel::class.java)
		return inflater.inflate(R.layout.app_fragment_order_state, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		initViews()
	}

	override fun onResume() {
		super.onResume()
		// Starting again from page 1 on each resume makes the reload replace the list instead of
		// appending to it.
		pageIndex = 1 //重置page
		// Only a fragment whose userVisibleHint is true loads on resume; a hidden tab loads
		// nothing until it is resumed while visible.
		if (userVisibleHint) {    //fragment可见
			visible = true
			isPrepared = true
			lazyLoad()
		} else {    //fragment不可见
			visible = false
		}
	}

	// Loads the first page only once the fragment is prepared and visible
	private fun lazyLoad() {
		if (!isPrepared || !visible) {
			return
		}
		swipeRefreshLayout.isRefreshing = true
		viewModel.getOrderList(title, pageIndex)
	}

	private fun initViews() {
		swipeRefreshLayout.setOnRefreshListener(this)

		adapter = OrderStateAdapter()
		recyclerView.layoutManager = LinearLayoutManager(context!!)
		val itemDecoration = DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL)
		itemDecoration.setDrawable(ContextCompat.getDrawable(context!!, R.drawable.lib_shape_line_divider_transparent_16)!!)
		recyclerView.addItemDecoration(itemDecoration)
		recyclerView.adapter = adapter
		adapter.onItemClickListener = this
		adapter.setOnLoadMoreListener(this, recyclerView)
		initData()
	}

	private fun initData() {
		// Bound to viewLifecycleOwner, so the observer goes away with the view and is added again
		// when initViews runs for a new view.
		viewModel.orderList.observe(viewLifecycleOwner, Observer {
			swipeRefreshLayout.isRefreshing = false
			when (it) {
				is Result.Success -> {
					// it.data is a JSON array string; the TypeToken lets Gson build a
					// List<OrderInfo> from it.
					val list = Gson().fromJson<List<OrderInfo>>(
						it.data,
						object : TypeToken<List<OrderInfo>>() {}.type
					)
					// Page 1 replaces the list. On a later page, an empty result ends load more so
					// the footer stops asking, and a non-empty result is appended.
					if (pageIndex == 1) {
						adapter.setNewData(list)
					} else {
						if (list.isEmpty()) {
							adapter.loadMoreComplete()
							adapter.loadMoreEnd()
						} else {
							adapter.addData(list)
							adapter.loadMoreComplete()
						}
					}
					// The empty layout shows only while the adapter holds no items, for example
					// when page 1 returns an empty array.
					adapter.setEmptyView(R.layout.lib_layout_empty_view, recyclerView)
				}
				is Result.Failure -> toast(it.msg)
			}
			// A later page that failed is asked for again when its load-more row is tapped.
			if (it !is Result.Success && pageIndex > 1) {
				// Example: load more raised pageIndex to 3 and the request failed, so it goes back
				// to 2 and the next load more asks for page 3 again.
				pageIndex--
				adapter.loadMoreFail()
			}
		})
	}

	// Page 1 makes the observer replace the current list with the response.
	override fun onRefresh() {
		pageIndex = 1
		viewModel.getOrderList(title, pageIndex)
	}

	override fun onLoadMoreRequested() {
		// Incremented before the request; the observer rolls it back if that page fails.
		pageIndex++
		viewModel.getOrderList(title, pageIndex)
	}

	override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
		// Reads the adapter field rather than the parameter. getItem can return null, in which
		// case the "id" extra is null.
		val bean = this.adapter.getItem(position)
		val intent = Intent(context, OrderDetailActivity::class.java)
		intent.putExtra("id", bean?.id)
		startActivity(intent)
	}

}
