/*
 * Shows the details of one recycling order and offers cancel, pay, comment and complaint actions,
 * depending on the order's state. The order id comes from the launching intent. onResume asks
 * OrderViewModel for the order on every resume, and the orderDetail observer parses the JSON reply
 * and hands it to initOrder. initOrder shows or hides sections and relabels buttons according to
 * tradeStateInt. onClick then branches on those button labels, so the state reaches the actions
 * only through the text initOrder wrote. The cancel and comment observers finish the screen or
 * refresh it.
 */
package com.wl.recycling.ui.order

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.ToolbarHelper
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.wl.recycling.R
import com.wl.recycling.bean.OrderInfo
import com.wl.recycling.factory.ViewModelFactory
import com.wl.recycling.ui.order.adapter.RecyclerAdapter
import com.wl.recycling.ui.widget.CommentView
import com.wl.recycling.ui.widget.OrderInfoView

/**
 * One listener serves all three action buttons, and onClick tells them apart by view id.
 */
class OrderDetailActivity : BaseActivity(), View.OnClickListener {
    private lateinit var viewModel: OrderViewModel
    private lateinit var adapter: RecyclerAdapter
    private lateinit var loading: LoadingPopupView
    /**
     * Stays "" unless the intent carries a non-empty id. It is reset to "" after a successful
     * cancel, and the cancel branch checks it before calling the server.
     */
    private var orderId: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_activity_order_detail)
        // ViewModelFactory builds the OrderViewModel whose three LiveData streams initData
        // observes.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(OrderViewModel::class.java)
        initViews()
    }
    /**
     * Order matters here: the loading popup and the adapter are created before initData, and
     * before onResume, because both use them.
     */
    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        ToolbarHelper.addMiddleTitle(this, "订单详情", Color.BLACK, toolbar)
        loading = XPopup.Builder(this).asLoading()

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // A transparent divider drawable is used so the item decoration only adds spacing between
        // the rows.
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.lib_shape_line_divider_transparent_16)!!)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(itemDecoration)
        adapter = RecyclerAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // initOrder later reads getFooterLayout().getChildAt(0) to write the total points, so this
        // inflated footer must stay the footer's first child.
        adapter.addFooterView(layoutInflater.inflate(R.layout.app_recycler_item_recycling_info_footer, null))

        findViewById<Button>(R.id.btn_cancel).setOnClickListener(this)
        findViewById<Button>(R.id.btn_complain).setOnClickListener(this)
        findViewById<Button>(R.id.btn_pay).setOnClickListener(this)
        initData()
    }

    /**
     * Every request is preceded by loading.show(), so each observer dismisses the popup first,
     * whatever the result.
     */
    private fun initData() {
        var orderId = intent.getStringExtra("id")
        // An empty extra leaves the field at "", so a later cancel attempt shows the error toast
        // instead of calling the server.
        if (orderId.length > 0) {
            this.orderId = orderId
        }
        viewModel.orderDetail.observe(this, Observer { result ->
            loading.dismiss()
            if (result is Result.Success) {
                // result.data is a JSON string that Gson maps onto OrderInfo by field name;
                // initOrder then redraws the whole screen from it.
                val orderInfo = Gson().fromJson(result.data, OrderInfo::class.java)
                initOrder(orderInfo)
            } else if (result is Result.Failure) {
                toast(result.msg)
            }
        })
        viewModel.cancelOrder.observe(this, Observer { result ->
            loading.dismiss()
            if (result is Result.Success) {
                toast("订单已取消")
                // The id is cleared before finish(), so nothing can act on the cancelled order
                // again.
                orderId = ""
                finish()
            } else if (result is Result.Failure) {
                toast(result.msg)
            }
        })

        viewModel.commentOrder.observe(this, Observer { result ->
            loading.dismiss()
            if (result is Result.Success) {
                toast("评价成功")
                // Calling onResume shows the loading popup and fetches the order again, so the
                // buttons reflect the state after the comment.
                onResume()
            } else if (result is Result.Failure) {
                toast(result.msg)
            }
        })
    }

    /**
     * The pay and cancel buttons change meaning with their label, which initOrder sets from
     * tradeStateInt: state 50 gives the pay button the comment label, and state 60 gives the
     * cancel button the complaint label.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_pay -> {
                val txtState = findViewById<Button>(R.id.btn_pay).text.toString()
                // Any other label on this button, for example at state 30, opens the pay route
                // with the order id instead.
                if ("评价服务" == txtState) {
                    XPopup.Builder(this)
                        .hasShadowBg(true)
                        .asCustom(CommentView(this).setOnCommentListener(object : CommentView.OnCommentListener {
                            override fun comment(map: HashMap<String, Any>) {
                                // The popup fills in only the comment fields; the order id is
                                // added here before the request is sent.
                                map.put("id",orderId)
                                loading.show()
                                viewModel.commentOrder(map)
                            }
                        })).show()
                } else {
                    ARouter.getInstance().build("/pay/pay")
                        .withString("orderId", orderId).navigation()
                }
            }
            R.id.btn_cancel -> {
                val txtState = findViewById<Button>(R.id.btn_cancel).text.toString()
                // The cancel label is written for states 0 and 10, and the complaint label for
                // state 60.
                if ("取消订单" == txtState) {
                    //取消订单
                    if (!TextUtils.isEmpty(orderId)) {
                        loading.show()
                        viewModel.cancelOrder(orderId)
                    } else {
                        toast("数据异常，请您稍后重试！")
                    }

                } else if ("申诉" == txtState) {
                    //申诉
                    val i = Intent(this, ApplyComplainActivity::class.java)
                    i.putExtra("orderId", orderId)
                    startActivity(i)
                }
            }
            R.id.btn_complain -> {
                //申诉
                val i = Intent(this, ApplyComplainActivity::class.java)
                i.putExtra("orderId", orderId)
                startActivity(i)
            }
        }
    }

    /**
     * A null order changes nothing on screen. Each branch sets visibility explicitly, because this
     * method runs again on every resume over views left by the previous render.
     */
    private fun initOrder(orderInfo: OrderInfo?) {
        if (orderInfo != null) {
            findViewById<TextView>(R.id.tv_name).text = orderInfo.addrContactName
            findViewById<TextView>(R.id.tv_phone).text = orderInfo.addrPhoneNumber
            findViewById<TextView>(R.id.tv_time).text = orderInfo.createTime
            findViewById<TextView>(R.id.tv_address).text =
                orderInfo.addrCityName.plus(orderInfo.addrDistName)
            findViewById<TextView>(R.id.tv_address_detail).text = orderInfo.addrDetailArea
            // States 0 and 10 show the action bar with the cancel label; every other state hides
            // it here, though later branches may show it again.
            if (orderInfo.tradeStateInt == 0 || orderInfo.tradeStateInt == 10) {
                findViewById<Button>(R.id.btn_cancel).text = "取消订单"
                findViewById<FrameLayout>(R.id.fl_01).visibility = View.VISIBLE
            } else {
                findViewById<FrameLayout>(R.id.fl_01).visibility = View.GONE
            }
            if (orderInfo.tradeStateInt == 30) {
                findViewById<LinearLayout>(R.id.ll_05).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.ll_05).visibility = View.GONE
            }
            // These branches run after the checks above and override them. For example, at state
            // 50 fl_01 is hidden at 161 and shown again here, with the cancel button hidden. At
            // state 60 the cancel button becomes the complaint button. These two branches are the
            // only place btn_cancel's visibility changes.
            if (orderInfo.tradeStateInt == 50) {
                findViewById<Button>(R.id.btn_pay).text = "评价服务"
                findViewById<Button>(R.id.btn_cancel).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_05).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.fl_01).visibility = View.VISIBLE
            } else if (orderInfo.tradeStateInt == 60) {
                findViewById<Button>(R.id.btn_cancel).text = "申诉"
                findViewById<Button>(R.id.btn_cancel).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_05).visibility = View.GONE
                findViewById<FrameLayout>(R.id.fl_01).visibility = View.VISIBLE
            }
            // Pricing appears from state 30 on. Prices are shown with two decimals, for example
            // 12.5 becomes "12.50", using the default locale.
            if (orderInfo.tradeStateInt >= 30) {
                findViewById<TextView>(R.id.tv_03).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_03).visibility = View.VISIBLE

                findViewById<TextView>(R.id.tv_basis).text =
                    String.format("%.2f", orderInfo.firstWeighPrice)
                findViewById<TextView>(R.id.tv_continued_heavy).text =
                    String.format("%.2f", orderInfo.continueWeighPrice)
                findViewById<TextView>(R.id.tv_total_money).text =
                    String.format("合计：%.2f", orderInfo.oldTotalPrice)
                // The coupon row is shown only when a coupon id is present, whatever
                // freeCouponPrice holds.
                if (!TextUtils.isEmpty(orderInfo.freeCouponId)) {
                    findViewById<TextView>(R.id.tv_preferential).text =
                        String.format("%.2f", orderInfo.freeCouponPrice)
                    findViewById<TextView>(R.id.tv_04).visibility = View.VISIBLE
                    findViewById<TableRow>(R.id.ll_04).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.tv_04).visibility = View.GONE
                    findViewById<TableRow>(R.id.ll_04).visibility = View.GONE
                }
                // Replaces the item list; the footer below then gets the total points, for example
                // "合计:120分" when totalGivePoint is 120.
                adapter.setNewData(orderInfo.recoveryInfoList)

                val footerView = adapter.getFooterLayout().getChildAt(0)
                footerView.findViewById<TextView>(R.id.tv_total).text = "合计:" + orderInfo.totalGivePoint + "分"
            } else {
                findViewById<TextView>(R.id.tv_03).visibility = View.GONE
                findViewById<TextView>(R.id.tv_04).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_03).visibility = View.GONE
                findViewById<TableRow>(R.id.ll_04).visibility = View.GONE

            }
            // The complaint section is shown only for states 70 to 90 inclusive; for example, 60
            // hides it and 80 shows it.
            if (70 > orderInfo.tradeStateInt || 90 < orderInfo.tradeStateInt) {
                findViewById<TextView>(R.id.tv_01).visibility = View.GONE
                findViewById<TextView>(R.id.tv_02).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_01).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_02).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tv_01).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_02).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_01).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_02).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_complain_time).text = orderInfo.complainTime
                var complainRecordList = orderInfo.complainRecordList
                if (complainRecordList != null && !complainRecordList.isEmpty()) {
                    // Only the first complaint record is displayed; if the list is null or empty,
                    // the reason and content keep their previous text.
                    var complainRecord= complainRecordList[0]
                    findViewById<TextView>(R.id.tv_complain_reason).text = complainRecord.complainTitle
                    findViewById<TextView>(R.id.tv_complain_content).text = complainRecord.complainContent
                }
            }
            // The order number row is always added. Each time row is added only when its string is
            // non-empty.
            val orderInfoList = ArrayList<OrderInfoView.OrderInfoItem>()
            orderInfoList.add(OrderInfoView.OrderInfoItem("订单编号", orderInfo.tradeNumber))
            if (orderInfo.createTime.length > 0) {
                orderInfoList.add(OrderInfoView.OrderInfoItem("下单时间", orderInfo.createTime))
            }
            if (orderInfo.receiptTime.length > 0) {
                orderInfoList.add(OrderInfoView.OrderInfoItem("接单时间", orderInfo.receiptTime))
            }
            if (orderInfo.arriveTime.length > 0) {
                orderInfoList.add(OrderInfoView.OrderInfoItem("抵达时间", orderInfo.arriveTime))
            }
            if (orderInfo.payTime.length > 0) {
                orderInfoList.add(OrderInfoView.OrderInfoItem("支付时间", orderInfo.payTime))
            }
            // payType 0 and 1 map to the two payment labels; any other value adds no payment row.
            if (orderInfo.payType == 0) {
                orderInfoList.add(OrderInfoView.OrderInfoItem("支付方式", "支付宝"))
            } else if (orderInfo.payType == 1) {
                orderInfoList.add(OrderInfoView.OrderInfoItem("支付方式", "微信"))
            }
            findViewById<OrderInfoView>(R.id.layout_orderInfo).setOrderInfoData(orderInfoList)
        }
    }

    /**
     * Fetches the order again on every resume, including on return from the pay or complaint
     * screens, so the shown state stays current. It relies on loading being created in onCreate.
     */
    override fun onResume() {
        super.onResume()
        loading.show()
        viewModel.getOrderDetail(orderId)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow, enabled in initViews, closes this screen.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
