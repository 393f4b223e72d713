/*
 * Shows one point-mall order. On creation it requests the detail for the orderId intent extra,
 * then fills the address, the item list and two footers from the first OrderInfo returned. The
 * view model's orderDetail and cancelOrder LiveData drive the screen, and each result dismisses
 * the loading popup shown before its request. The adapter holds the items plus two footers: a
 * total footer at index 0 and an info TableLayout at index 1, which initOrderData reads by those
 * indexes. A single action button's label, set from tradeState, decides whether a click cancels
 * the order or opens PointChargeBackDetailActivity.
 */
package com.wl.mall

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.content.Context
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.DeviceUtil
import com.valrizo.common.util.ToolbarHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.wl.mall.adapter.OrderDetailAdapter
import com.wl.mall.bean.OrderInfo
import com.wl.mall.factory.ViewModelFactory

class OrderDetailActivity : BaseActivity() {
    private lateinit var viewModel: OrderViewModel
    private lateinit var loadingView: LoadingPopupView
    private var orderId: String = ""
    private lateinit var adapter: OrderDetailAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        // viewModel and loadingView must exist before initViews runs, because it shows the popup
        // and starts the detail request.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(OrderViewModel::class.java)
        loadingView = XPopup.Builder(this).asLoading()
        initViews()
    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        ToolbarHelper.addMiddleTitle(this, "订单详情", Color.BLACK, toolbar)
        intent?.run { orderId = getStringExtra("orderId") }
        adapter = OrderDetailAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Footer order matters: initOrderData takes child 0 as the total footer and casts child 1
        // to TableLayout.
        adapter.addFooterView(initTotalFooterView())
        adapter.addFooterView(initInfoFooterView())
        loadingView.show()
        viewModel.getOrderDetail(orderId)
        initEvent()
    }

    private fun initInfoFooterView(): View? {
        val tableLayout = TableLayout(this)
        // Dividers are drawn only between rows, using the mall divider shape.
        tableLayout.showDividers = TableLayout.SHOW_DIVIDER_MIDDLE
        tableLayout.dividerDrawable = ContextCompat.getDrawable(this, R.drawable.mall_shape_divider)
        return tableLayout
    }

    private fun initEvent() {
        viewModel.orderDetail.observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    // The detail payload is a JSON array of OrderInfo, and only its first entry is
                    // shown; an empty array shows nothing.
                    val listType = object : TypeToken<List<OrderInfo>>() {}.type
                    val list: MutableList<OrderInfo> = Gson().fromJson(it.data, listType)
                    initOrderData(list.getOrNull(0))
                }
                is Result.Failure -> toast(msg = it.msg)
            }
        })

        // A successful cancel closes the screen instead of reloading the detail.
        viewModel.cancelOrder.observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    toast("订单取消成功")
                    finish()
                }
                is Result.Failure -> toast(msg = it.msg)
            }
        })

        findViewById<Button>(R.id.btn_text).setOnClickListener {
            val label = findViewById<Button>(R.id.btn_text).text.toString()
            // The branch is chosen by the button's current text. 取消订单 sends a cancel request, 申请退货
            // opens the return screen with the same orderId, and any other text does nothing.
            if ("取消订单" == label) {
                loadingView.show()
                viewModel.cancelOrder(orderId = orderId)
            } else if ("申请退货" == label) {
                val intent = Intent(this, PointChargeBackDetailActivity::class.java)
                intent.putExtra("orderId", orderId)
                startActivity(intent)
            }
        }
    }

    private fun initOrderData(info: OrderInfo?) {
        info?.run {
            adapter.setNewData(skuInfoList)
            findViewById<TextView>(R.id.tv_name).text = addrName
            findViewById<TextView>(R.id.tv_phone).text = addrPhone
            findViewById<TextView>(R.id.tv_address).text = addrDistName + addrDetail

            val totalFooter: View = adapter.footerLayout.getChildAt(0)
            totalFooter.findViewById<TextView>(R.id.tv_total).apply { text = "合计：${payTotalPoint}积分" }
            initOrderBaseInfo(this, adapter.footerLayout.getChildAt(1) as TableLayout)

            // tradeState 0 shows the button as 取消订单. State 1 shows it with whatever text it
            // already has, so a click only acts if that text matches a branch in the click
            // handler. Every other state hides it.
            when (tradeState) {
                0 -> {
                    findViewById<Button>(R.id.btn_text).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_text).text = "取消订单"
                }
                1 -> findViewById<Button>(R.id.btn_text).visibility = View.VISIBLE
                else -> findViewById<Button>(R.id.btn_text).visibility = View.GONE
            }
        }
    }

    private fun initOrderBaseInfo(info: OrderInfo, orderInfoView: TableLayout) {
        // The table is cleared first, so a repeated detail result rebuilds the rows instead of
        // adding duplicates.
        orderInfoView.removeAllViews()

        //订单详情
        val divider = View(this)
        // A 7dp full-width grey band separates the info rows from the total footer above.
        val dividerParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, DeviceUtil.dip2px(this, 7f))
        divider.setBackgroundColor(Color.parseColor("#f1f1f1"))
        orderInfoView.addView(divider, dividerParams)

        // Each row is added only for a non-empty value. When the three express fields are empty,
        // the table holds the divider and at most the order number and exchange time rows.
        if (!TextUtils.isEmpty(info.tradeNumber)) {
            orderInfoView.addView(createTableRow(this, "订单编号", info.tradeNumber))
        }
        if (!TextUtils.isEmpty(info.createTime)) {
            orderInfoView.addView(createTableRow(this, "兑换时间", info.createTime))
        }
        if (!TextUtils.isEmpty(info.expressTime)) {
            orderInfoView.addView(createTableRow(this, "发货时间", info.expressTime))
        }
        if (!TextUtils.isEmpty(info.expressCompanyName)) {
            orderInfoView.addView(createTableRow(this, "快递公司", info.expressCompanyName))
        }
        if (!TextUtils.isEmpty(info.expressNumber)) {
            orderInfoView.addView(createTableRow(this, "快递单号", info.expressNumber))
        }
    }

    /**
     * 创建明细行
     *
     * @param name
     * @param content
     */
    fun createTableRow(context: Context, name: String, content: String): TableRow {
        val tableRow = TableRow(context)
        tableRow.gravity = Gravity.CENTER_VERTICAL

        val nameView = TextView(context)
        nameView.text = name
        // A fixed width of 6 ems gives every label the same width, so the content values line up
        // across rows.
        nameView.setEms(6)
        nameView.setPadding(DeviceUtil.dip2px(context, 16f), DeviceUtil.dip2px(context, 14f), 0,
                DeviceUtil.dip2px(context, 14f))

        tableRow.addView(nameView)

        val infoView = TextView(context)
        infoView.text = content
        tableRow.addView(infoView)
        return tableRow
    }

    private fun initTotalFooterView(): View? {
        return layoutInflater.inflate(R.layout.mall_recycler_footer_good_detail, null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in initViews arrives as android.R.id.home and closes the screen.
        // The super call still runs either way.
        if (item.itemId == android.R.id.home)
            finish()
        return super.onOptionsItemSelected(item)
    }
}
