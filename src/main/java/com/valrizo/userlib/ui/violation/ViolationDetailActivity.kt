/*
 * Displays one violation record: a header with name, phone number, time and address, followed by a
 * two-column grid of titled video and image items. The record id comes from the intent extras and
 * is requested through ViolationViewModel. A Success result is parsed from JSON into
 * ErrorPutDetail, which fills the header and then appends items to ViolationAdapter in a fixed
 * order. A Failure shows its message as a toast.
 */
package com.valrizo.userlib.ui.violation

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.DeviceUtil
import com.valrizo.common.util.ToolbarHelper
import com.valrizo.userlib.R
import com.valrizo.userlib.bean.ErrorPutDetail
import com.valrizo.userlib.bean.ErrorPutImage
import com.valrizo.userlib.bean.ErrorPutTitle
import com.valrizo.userlib.bean.ErrorPutVideo
import com.valrizo.userlib.factory.ViewModelFactory
import com.valrizo.userlib.ui.violation.adapter.ViolationAdapter
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.user_activity_violation_detaill.*

class ViolationDetailActivity : BaseActivity() {

    private lateinit var viewModel: ViolationViewModel
    private var adapter: ViolationAdapter? = null
    private var id = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_violation_detaill)
        viewModel =
            ViewModelProviders.of(this, ViewModelFactory()).get(ViolationViewModel::class.java)
        initViews()
    }

    private fun initViews() {
        adapter = ViolationAdapter()
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        toolbar.setNavigationOnClickListener { view -> finish() }
        ToolbarHelper.addMiddleTitle(
            this,
            "违规详情",
            toolbar
        )

        // With two columns, a span size of 2 fills a whole row and a span size of 1 places two
        // items side by side.
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        // item type 1 takes one column, everything else spans the full row
        adapter?.setSpanSizeLookup { gridLayoutManager, position -> if (adapter?.getItem(position)!!.itemType != 1) 2 else 1 }
        recyclerView.adapter = adapter

        val headerView = layoutInflater.inflate(
            R.layout.user_recycler_item_violation_detail_header,
            null
        )
        // Width matches the parent, with 16dp margins on the left, top and right converted to
        // pixels for this device; no bottom margin is set.
        headerView.layoutParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply {
                    leftMargin = DeviceUtil.dip2px(this@ViolationDetailActivity, 16f)
                    topMargin = DeviceUtil.dip2px(this@ViolationDetailActivity, 16f)
                    rightMargin = DeviceUtil.dip2px(this@ViolationDetailActivity, 16f)
                }
        // This is the only header added, so initHeaderData later finds it as child 0 of the header
        // layout.
        adapter?.addHeaderView(headerView)

        val bundle = this.getIntent().getExtras()
        if (bundle != null) {
            id = bundle.getString("id", "")
            // A missing or empty id sends no request, leaving only the empty header on screen.
            if (id.isNotEmpty()) {
                viewModel.getErrorPutDetail(id)
            }
        }
        initEvents()
    }

    private fun initEvents() {
        viewModel.errorPutDetail.observe(this, Observer {
            when (it) {
                is Result.Success -> {
                    Logger.d(it.data)
                    val putDetail =
                        Gson().fromJson<ErrorPutDetail>(it.data, ErrorPutDetail::class.java)
                    // The header is filled before any items are added, and nothing is cleared
                    // first, so each Success appends to whatever the adapter already holds.
                    initHeaderData(putDetail)
                    adapter?.addData(ErrorPutTitle("违规视频"))
                    // videoUrl is a comma-separated list: "a,b" becomes two video items, and an
                    // empty string still yields one item with an empty URL. imageUrl below is
                    // split the same way.
                    putDetail.videoUrl.split(",").forEach { adapter?.addData(ErrorPutVideo(it)) }
                    adapter?.addData(ErrorPutTitle("违规图片"))
                    putDetail.imageUrl.split(",").forEach { adapter?.addData(ErrorPutImage(it)) }
                }
                is Result.Failure -> {
                    toast(it.msg)
                }
            }
        })
    }

    private fun initHeaderData(data: ErrorPutDetail) {
        val headerView = this.adapter?.headerLayout?.getChildAt(0)
        headerView?.let {
            val builder = SpannableStringBuilder()
            builder.append(data.name)
            builder.append("    ")
            builder.append(data.phoneNumber)
            val sizeSpan = RelativeSizeSpan(0.6f)
            // The span runs from the end of the name to the end of the text, so the four spaces
            // and the phone number render at 0.6 size. For example, a name "AB" gives a span from
            // index 2 to builder.length.
            builder.setSpan(sizeSpan, data.name.length, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            headerView.findViewById<TextView>(R.id.tv_name).text = builder
            headerView.findViewById<TextView>(R.id.tv_time).text = data.createTime
            // City, district and detail area are joined with no separator between them.
            headerView.findViewById<TextView>(R.id.tv_address).text =
                "${data.cityName}${data.distName}${data.detailArea}"
        }
    }
}
