/*
 * Shows a paged list of violation records and opens a record's detail screen when a row is tapped.
 * onResume resets to page 1, shows the loading popup and asks the view model for that page, and
 * the adapter's load-more callback asks for the next page. Every result comes back through one
 * LiveData observer as a JSON string. The observer parses it and either replaces the list or
 * appends to it, depending on pageIndex. pageIndex is shared by the request sites and the
 * observer, so it must already name the requested page when the result arrives.
 */
package com.valrizo.userlib.ui.violation

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.ToolbarHelper
import com.valrizo.userlib.R
import com.valrizo.userlib.bean.ErrorPutBean
import com.valrizo.userlib.factory.ViewModelFactory
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView

class ViolationListActivity : BaseActivity(), BaseQuickAdapter.RequestLoadMoreListener,
    BaseQuickAdapter.OnItemClickListener {
    //显示加载中
    private var loadingPopupView: LoadingPopupView? = null
    /**
     * One-based page counter. The value 1 makes the observer replace the list, and any higher
     * value makes it append.
     */
    private var pageIndex = 1
    private lateinit var viewModel: ViolationViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A failed or other non-Success result dismisses the loading popup and leaves the list
        // unchanged; for a later page it also marks load-more failed.
        setContentView(R.layout.user_activity_violation_list)
        // Built once and reused. onResume shows it, and the observer dismisses it on every result.
        loadingPopupView = XPopup.Builder(this)
            .asLoading()

        // Must be assigned before initViews, because initEvent subscribes to this view model's
        // LiveData.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(ViolationViewModel::class.java)
        initViews()
    }


    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        ToolbarHelper.addMiddleTitle(this, "违规列表", toolbar)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // The !! throws if the divider drawable cannot be loaded.
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.lib_shape_line_divider_transparent_16)!!)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(itemDecoration)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // The adapter calls onLoadMoreRequested when the list is scrolled to its end.
        adapter.setOnLoadMoreListener(this, findViewById(R.id.recyclerView))
        adapter.onItemClickListener = this

        initEvent()
    }

    private fun initEvent() {
        // Uses the activity as lifecycle owner, so results are delivered only while the screen is
        // active.
        viewModel.errorPutList.observe(this, Observer {
            loadingPopupView?.dismiss()
            when (it) {
                is Result.Success -> {
                    // The TypeToken keeps the generic element type, so Gson builds ErrorPutBean
                    // items.
                    val list = Gson().fromJson<List<ErrorPutBean>>(
                        it.data,
                        object : TypeToken<List<ErrorPutBean>>() {}.type
                    )
                    if (pageIndex == 1) {
                        adapter.setNewData(list)
                        // The empty view is set after the data, so an empty first page shows the
                        // placeholder.
                        adapter.setEmptyView(R.layout.lib_layout_empty_view, findViewById<RecyclerView>(R.id.recyclerView))
                    } else if (list.isNotEmpty()) {
                        adapter.loadMoreComplete()
                        adapter.addData(list)
                    } else
                    {
                        adapter.loadMoreComplete()
                        // An empty later page ends paging, so no further requests are made.
                        adapter.loadMoreEnd()
                    }
                }
                // A failed later page steps the index back, so the row's retry asks for it again.
                else -> if (pageIndex > 1) {
                    // For example, a failed page 3 sets pageIndex back to 2, and the retry
                    // increments it to 3 again.
                    pageIndex--
                    adapter.loadMoreFail()
                }
            }
        })

    }

    override fun onResume() {
        super.onResume()
        // Every resume, including a return from the detail screen, reloads from the first page.
        pageIndex = 1
        loadingPopupView?.show()
        viewModel.getErrorPutList(pageIndex)
    }

    override fun onLoadMoreRequested() {
        // The pre-increment makes the request use the new page, so from 1 it asks for 2.
        viewModel.getErrorPutList(++pageIndex)
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Reads the activity's adapter property rather than the parameter. A null item sends a
        // null id.
        val bean = this.adapter.getItem(position)

        startActivity(Intent(this, ViolationDetailActivity::class.java).apply {
            putExtra("id", bean?.id)
        })
    }

    /**
     * Initialized when the activity is constructed, so it already exists when onCreate calls
     * initViews.
     */
    private var adapter: BaseQuickAdapter<ErrorPutBean, BaseViewHolder> = object :
        BaseQuickAdapter<ErrorPutBean, BaseViewHolder>(R.layout.user_recycler_item_violation_list) {
        override fun convert(helper: BaseViewHolder, item: ErrorPutBean) {
            // City, district and detail are joined with no separator.
            helper.setText(R.id.tv_name, "${item.cityName}${item.distName}${item.detailArea}")
                .setText(R.id.tv_time, item.createTime)
        }
    }


}
