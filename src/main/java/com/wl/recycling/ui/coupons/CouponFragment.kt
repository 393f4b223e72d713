/*
 * Shows a paged coupon list for the title given to newInstance, and passes that title unchanged as
 * the first argument of every getCouponList request. Loading follows one pattern: pageIndex is
 * set, the request is made, and a single couponList observer parses the Gson result and replaces
 * or appends rows. The observer is bound to the view lifecycle, so it is dropped when the view is
 * destroyed and registered again with the next view. Unlike the coupon chooser, there are no item
 * clicks or empty view, and onResume reloads without showing the refresh spinner.
 */
package com.wl.recycling.ui.coupons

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
import com.wl.recycling.bean.CouponBean
import com.wl.recycling.factory.ViewModelFactory
import com.wl.recycling.ui.coupons.adapter.CouponsAdapter
import kotlinx.android.synthetic.main.app_fragment_coupon.*

class CouponFragment : BaseFragment(),
    SwipeRefreshLayout.OnRefreshListener,
    BaseQuickAdapter.RequestLoadMoreListener {

    companion object {
        @JvmStatic
        fun newInstance(title: String): CouponFragment {
            val fragment = CouponFragment()
            val bundle = Bundle()
            // Stored in the arguments bundle so the title is still there when the fragment is
            // recreated.
            bundle.putString("title", title)
            fragment.arguments = bundle
            return fragment
        }
    }

    // Page number of the last request, starting at 1; the observer reads it to choose between
    // replacing and appending rows.
    private var pageIndex = 1
    private lateinit var adapter: CouponsAdapter
    // Stays null when there are no arguments, and null is then passed to getCouponList.
    private var title: String? = null
    private lateinit var viewModel: CouponsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            title = getString("title")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Created before onViewCreated, which registers the observer on couponList.
        viewModel = ViewModelProviders.of(this, ViewModelFactory())
            .get(CouponsViewModel::class.java)
        return inflater.inflate(R.layout.app_fragment_coupon, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews() {
        swipeRefreshLayout.setOnRefreshListener(this)
        adapter = CouponsAdapter()
        // Called from onViewCreated, while the fragment is attached, so context is set here.
        recyclerView.layoutManager = LinearLayoutManager(context!!)
        val dividerItemDecoration =
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(
            ContextCompat.getDrawable(context!!, R.drawable.lib_shape_line_divider_transparent_16)!!
        )
        recyclerView.addItemDecoration(dividerItemDecoration)

        recyclerView.adapter = adapter
        adapter.setOnLoadMoreListener(this, recyclerView)

        initData()
    }


    private fun initData() {
        // Using viewLifecycleOwner means a view recreated from the back stack does not stack a
        // second observer.
        viewModel.couponList.observe(viewLifecycleOwner, Observer {
            swipeRefreshLayout.isRefreshing = false
            when (it) {
                is Result.Success -> {
                    val data = Gson().fromJson<List<CouponBean>>(
                        it.data, object : TypeToken<List<CouponBean>>() {}.type
                    )
                    // A refresh or resume at page 1 replaces the rows, and a load-more at page 2
                    // or later appends them.
                    if (pageIndex == 1) {
                        adapter.setNewData(data)
                    } else {
                        // An empty later page ends load-more for this list.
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


    override fun onResume() {
        super.onResume()
        // Each resume restarts at page 1 and discards any appended pages.
        pageIndex = 1
        viewModel.getCouponList(title, pageIndex)
    }

    override fun onLoadMoreRequested() {
        // The pre-increment keeps pageIndex equal to the page being requested, which the observer
        // relies on.
        viewModel.getCouponList(title, ++pageIndex)
    }

    override fun onRefresh() {
        pageIndex = 1
        viewModel.getCouponList(title, pageIndex)
    }
}
