/*
 * Shows the notice list screen. onCreate gets a NoticeViewModel through ViewModelFactory.
 * initViews sets up the back button, the list and the loading popup, then starts the request.
 * initData then observes the view model's noticeList, either filling the list or showing the
 * error. The loading popup is shown before the request starts and is dismissed by the first result
 * of any kind.
 */
package com.wl.recycling.ui.notice

import android.os.Bundle
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.StatusBarCompat
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.wl.recycling.R
import com.wl.recycling.factory.ViewModelFactory
import com.wl.recycling.ui.notice.adapter.NoticeAdapter

/**
 * 通知
 */
class NoticeActivity : BaseActivity() {

    private lateinit var viewModel: NoticeViewModel
    private lateinit var adapter: NoticeAdapter

    private lateinit var loadingView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarCompat.setStatusBarTranslucent(this)
        setContentView(R.layout.app_activity_notice)
        viewModel = ViewModelProviders.of(this,
                ViewModelFactory()
        ).get(NoticeViewModel::class.java)
        initViews()
    }

    private fun initViews() {
        loadingView = XPopup.Builder(this).asLoading()

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        adapter = NoticeAdapter()

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)

        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.lib_shape_line_divider_transparent_16)!!)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(itemDecoration)

        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        loadingView.show()
        // The request starts before initData attaches its observer. This still works because
        // LiveData passes its latest value to an observer that subscribes later.
        viewModel.getNoticeList()

        this.initData()

    }

    private fun initData() {
        viewModel.noticeList.observe(this, Observer { result ->
            loadingView.dismiss()
            if (result is Result.Success) {
                // A successful but empty list shows the shared empty layout inside the
                // RecyclerView in place of blank rows.
                if (result.data.isEmpty()) {
                    adapter.setEmptyView(R.layout.lib_layout_empty_view, findViewById(R.id.recyclerView))
                } else {
                    adapter.setNewData(result.data)
                }
            } else if (result is Result.Failure) {
                // A failure only shows its message, and the list keeps whatever it showed before.
                toast(result.msg)
            }
        })
    }

}
