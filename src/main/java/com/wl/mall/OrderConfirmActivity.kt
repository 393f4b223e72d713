/*
 * Shows the cart items being redeemed, lets the user pick a delivery address and submits the order
 * through MallViewModel. The items arrive as a sticky EventBus List<CartBean>, which fills the
 * adapter and triggers the point total. The address arrives as a JSON String event that sets
 * addressId and the contact fields. Registration happens in onStart, after onCreate has built the
 * viewModel, adapter and loadingView that the handlers use. Submitting shows loadingView, and the
 * createOrder observer dismisses it.
 */
package com.wl.mall

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.ToolbarHelper
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.wl.mall.adapter.OrderConfirmAdapter
import com.wl.mall.bean.CartBean
import com.wl.mall.factory.ViewModelFactory
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class OrderConfirmActivity : BaseActivity(), View.OnClickListener {
    private lateinit var viewModel: MallViewModel
    private lateinit var adapter: OrderConfirmAdapter
    /**
     * Null or empty until an address event arrives; the submit button refuses to proceed while it
     * is.
     */
    private var addressId: String? = null
    private lateinit var loadingView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_confirm)
        viewModel = ViewModelProviders.of(this, ViewModelFactory())
            .get(MallViewModel::class.java)
        loadingView =
            XPopup.Builder(this)
                .asLoading()
        initViews()
    }

    private fun initViews() {
        val toolBar = findViewById<Toolbar>(R.id.id_toolbar)
        setSupportActionBar(toolBar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        ToolbarHelper.addMiddleTitle(this, "订单确认", Color.BLACK, toolBar)

        findViewById<ImageView>(R.id.iv_address).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_name).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_phone).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_address).setOnClickListener(this)
        findViewById<Button>(R.id.btn_text).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_tips).setOnClickListener(this)

        adapter = OrderConfirmAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        initEvent()
    }

    private fun initEvent() {
        viewModel.totalPoint.observe(this, object : Observer<Int> {
            override fun onChanged(it: Int?) {
                // The label must stay in the form number plus the two characters 积分, because
                // onClick removes exactly two trailing characters to recover the number; a total
                // of 35 shows as "35积分".
                findViewById<TextView>(R.id.tv_total_point).text = "${it}积分"
            }
        })
        viewModel.createOrder.observe(this, object : Observer<Result<Any>> {
            // The loading popup is dismissed for any result, including null, but only Success and
            // Failure show a message.
            override fun onChanged(it: Result<Any>?) {
                loadingView.dismiss()
                if (it is Result.Success) {
                    toast("兑换成功")
                    val intent = Intent(this@OrderConfirmActivity, MallActivity::class.java)
                    // CLEAR_TOP brings an existing MallActivity forward and finishes the
                    // activities above it, this one included.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                } else if (it is Result.Failure) {
                    toast(it.msg)
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // onStart runs again whenever the activity returns to the foreground, for example after
        // the address screen, and EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Any String posted on the default bus reaches this handler and is parsed as an address;
     * priority 1 delivers it ahead of lower-priority subscribers on the same thread. Malformed
     * JSON makes the JSONObject constructor throw.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    @Throws(JSONException::class)
    fun onEvent(addressJson: String) {
        val jsonObject = JSONObject(addressJson)
        // optString yields an empty string for a missing key, so an event without id leaves
        // addressId empty and submission stays blocked.
        addressId = jsonObject.optString("id")
        val contactName = jsonObject.optString("contactName")
        val cityName = jsonObject.optString("cityName")
        val distName = jsonObject.optString("distName")
        val phoneNumber = jsonObject.optString("phoneNumber")
        val provName = jsonObject.optString("provName")
        val detailArea = jsonObject.optString("detailArea")
        findViewById<TextView>(R.id.tv_name).text = contactName
        findViewById<TextView>(R.id.tv_name).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_phone).text = phoneNumber
        findViewById<TextView>(R.id.tv_phone).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_address).text = "$provName$cityName$distName$detailArea"
        findViewById<TextView>(R.id.tv_address).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_tips).visibility = View.GONE
    }

    /**
     * Being sticky, the last posted list is delivered as soon as this activity registers, even if
     * it was posted before the activity existed.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(list: List<CartBean>) {
        viewModel.changeTotalPoint(list)
        adapter.setNewData(list)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here rather than in onStop keeps the activity subscribed while another
        // screen covers it, so an address posted from there is still received.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_tips, R.id.iv_address, R.id.tv_name,
            R.id.tv_phone, R.id.tv_address -> {
                // choose is set to true for the address route; the address fields here are filled
                // only by onEvent(String).
                ARouter.getInstance()
                    .build("/user/address")
                    .withBoolean("choose", true)
                    .navigation()
            }
            R.id.btn_text -> {
                if (TextUtils.isEmpty(addressId)) {
                    toast("请您选择收货地址")
                    return
                }
                // strip the trailing "积分" suffix to get the numeric total
                val totalPoint = findViewById<TextView>(R.id.tv_total_point)
                    .text
                    .toString()
                    .let {
                        // For "35积分" this yields "35".
                        it.substring(0, it.length - 2)
                    }
                val cartIds = ArrayList<String>()
                // The ids come from the adapter's current data, which is the list last given to
                // setNewData.
                adapter.data.forEach {
                    cartIds.add(it.id)
                }
                loadingView.show()
                viewModel.createOrder(addressId, cartIds, totalPoint)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up arrow enabled in initViews arrives as android.R.id.home.
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
