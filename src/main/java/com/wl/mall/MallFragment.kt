/*
 * Shows one goods category as a two-column grid and pages through it with MallViewModel. The
 * category comes in as the Parcelable "title" from newInstance and is read back in onCreate. Its
 * id goes with pageIndex into every getGoodsList call. onResume and pull-to-refresh reset
 * pageIndex to 1, and load-more raises it. A single goodsList observer reads the shared pageIndex
 * to decide whether a result replaces the list or is appended, so a result must arrive before the
 * page counter changes again.
 */
package com.wl.mall

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valrizo.common.base.BaseFragment
import com.valrizo.common.bean.Result
import com.valrizo.common.util.DeviceUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger
import com.wl.mall.adapter.GoodsAdapter
import com.wl.mall.bean.GoodsBean
import com.wl.mall.bean.PointMallClassBean
import com.wl.mall.factory.ViewModelFactory
import kotlinx.android.synthetic.main.fragment_mall.*

/**
 * 积分商城
 */
class MallFragment: BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener, BaseQuickAdapter.OnItemClickListener {

    private var title: PointMallClassBean? = null
    private lateinit var adapter: GoodsAdapter
    private lateinit var viewModel: MallViewModel
    // One-based page number. It is read by the observer when a result arrives, so it has to still
    // match the page that was requested.
    private var pageIndex: Int = 1

    companion object {
        fun newInstance(title: PointMallClassBean): MallFragment {
            val args = Bundle()
            args.putParcelable("title", title)
            val fragment = MallFragment()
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
        // The ViewModel is created before the layout is returned, so initEvent, which runs from
        // onViewCreated, can observe it.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(MallViewModel::class.java)
        return inflater.inflate(R.layout.fragment_mall, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews() {
        swipeRefreshLayout.setOnRefreshListener(this)
        adapter = GoodsAdapter()
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        recyclerView.addItemDecoration(initItemDecoration())
        recyclerView.adapter = adapter
        adapter.setOnLoadMoreListener(this, recyclerView)
        adapter.onItemClickListener = this
        initEvent()
    }

    private fun initEvent() {
        // Bound to viewLifecycleOwner, so the observer stops with the view while the ViewModel
        // lives on.
        viewModel.goodsList.observe(viewLifecycleOwner, Observer {
            swipeRefreshLayout.isRefreshing = false
            when(it) {
                is Result.Success -> {
                    Logger.d(it.data)
                    // it.data holds a JSON array string, and the TypeToken keeps the
                    // List<GoodsBean> element type for Gson.
                    val list = Gson().fromJson<List<GoodsBean>>(it.data, object : TypeToken<List<GoodsBean>>(){}.type)
                    // Page 1 replaces everything, which also drops pages appended earlier. An
                    // empty page 1 leaves the grid empty and lets the empty view show.
                    if (pageIndex == 1) {
                        adapter.setNewData(list)
                    } else {
                        // An empty later page means nothing is left, and loadMoreEnd stops further
                        // load-more calls.
                        if (list.isEmpty()) {
                            adapter.loadMoreComplete()
                            adapter.loadMoreEnd()
                        } else {
                            adapter.addData(list)
                            adapter.loadMoreComplete()
                        }
                    }
                    // Set after each success, and only displayed while the adapter holds no items.
                    adapter.setEmptyView(R.layout.lib_layout_empty_view, recyclerView)
                }
                is Result.Failure -> toast(it.msg)
            }
            // A failed later page is stepped back, so a tap on the load-more row asks for it again.
            if (it !is Result.Success && pageIndex > 1) {
                pageIndex --
                adapter.loadMoreFail()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Each return to the foreground reloads from page 1 and shows the refresh spinner.
        pageIndex = 1
        swipeRefreshLayout.isRefreshing = true
        viewModel.getGoodsList(title?.id, pageIndex)
    }

    override fun onRefresh() {
        pageIndex = 1
        viewModel.getGoodsList(title?.id, pageIndex)
    }

    override fun onLoadMoreRequested() {
        // Raised before the request. The observer lowers it again if that page fails.
        pageIndex ++
        viewModel.getGoodsList(title?.id, pageIndex)
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // Reads the field adapter rather than the parameter; item is null if the position has no
        // item.
        val item = this.adapter.getItem(position)
        val intent = Intent(context, GoodsDetailActivity::class.java)
        intent.putExtra("goodId", item?.id)
        startActivity(intent)
    }

    private fun initItemDecoration(): RecyclerView.ItemDecoration {
        return object: RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Example at 1080 px width and density 3: 48dp gives 144 px, so rvWidth is 936,
                // itemWidth is 468 and padding is (1080 − 936) / 3 = 48. Each outer edge gets 48
                // px, and the middle gap gets 24 + 24 = 48 px.
                val itemPosition = parent.getChildAdapterPosition(view)
                val screenWidth = DeviceUtil.getScreenWidth(parent.context)
                val rvWidth = screenWidth - DeviceUtil.dip2px(parent.context, 48F)
                val itemWidth = rvWidth / 2
                val padding = (DeviceUtil.getScreenWidth(parent.context) - itemWidth * 2) / 3
                // Positions 0, 2, 4… give an odd result here and form the left column. That column
                // takes the full padding on its left and half on its right.
                if ((itemPosition + 1) % 2 == 1) {
                    outRect.set(padding, 0, padding / 2, 0)
                } else {
                    outRect.set(padding / 2, 0, padding, 0)
                }
            }
        }
    }

}
