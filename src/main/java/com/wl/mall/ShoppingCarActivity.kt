/*
 * Shows the user's cart as a list where they can change quantities, tick rows, delete ticked rows
 * and send ticked rows to order confirmation. Data comes from MallViewModel: onResume shows the
 * loading popup and calls loadCartList, and the cartList observer parses the JSON into CartBean
 * rows and replaces the adapter data. Row and bottom-bar clicks change the adapter's CartBean
 * objects in place, then pass the ticked rows to changeTotalPoint, whose result the totalPoint
 * observer writes to the label. A successful delete triggers a reload rather than removing rows
 * locally.
 */
package com.wl.mall

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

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
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.orhanobut.logger.Logger
import com.wl.mall.adapter.ShoppingCarAdapter
import com.wl.mall.bean.CartBean
import com.wl.mall.factory.ViewModelFactory

import org.greenrobot.eventbus.EventBus

/**
 * 购物车
 */
class ShoppingCarActivity : BaseActivity(), BaseQuickAdapter.OnItemChildClickListener,
    View.OnClickListener {
    private lateinit var viewModel: MallViewModel
    private lateinit var adapter: ShoppingCarAdapter
    /**
     * Created once in onCreate and shared. It is shown before loadCartList and deleteCart, and
     * dismissed by the cartList observer, or by the deleteCart observer on any non-success result.
     */
    private lateinit var loadingView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shopping_car)
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(MallViewModel::class.java)
        loadingView = XPopup.Builder(this).asLoading()
        initViews()
    }

    private fun initViews() {
        // toolbar
        val toolbar: Toolbar = findViewById(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        // title text in opaque black
        ToolbarHelper.addMiddleTitle(this, "购物车", Color.BLACK, toolbar)


        // The adapter is built before initEvent registers observers, because those observers write
        // into it.
        adapter = ShoppingCarAdapter()
        adapter.setOnItemChildClickListener(this)
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@ShoppingCarActivity)
            val itemDecoration = DividerItemDecoration(this@ShoppingCarActivity, DividerItemDecoration.VERTICAL)
            itemDecoration.setDrawable(ContextCompat.getDrawable(this@ShoppingCarActivity, R.drawable.lib_shape_line_divider_transparent_16)!!)
            addItemDecoration(itemDecoration)
            adapter = this@ShoppingCarActivity.adapter
        }

        // This layout appears whenever the adapter holds no rows, for example when the cart JSON
        // is an empty array.
        adapter.setEmptyView(R.layout.mall_empty_view_shopping_car,findViewById<RecyclerView>(R.id.recyclerView))

        findViewById<TextView>(R.id.tv_delete).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(this)
        // This is the select-all box, handled in onClick. Row checkboxes share the id
        // R.id.checkbox but reach onItemChildClick instead.
        findViewById<CheckBox>(R.id.checkbox).setOnClickListener(this)

        initEvent()
    }

    private fun initEvent() {
        viewModel.cartList.observe(this, Observer {
            loadingView.dismiss()
            if (it is Result.Success) {
                // Success carries the cart as a JSON string. The TypeToken keeps the generic
                // List<CartBean> type for Gson.
                val list: List<CartBean> =
                    Gson().fromJson(it.data, object : TypeToken<List<CartBean>>() {}.type)
                adapter.setNewData(list)
                // The whole list was just replaced, so the select-all box is cleared to start
                // unchecked alongside the new rows, and the total follows the rows' ticks.
                findViewById<CheckBox>(R.id.checkbox).isChecked = false
                viewModel.changeTotalPoint(adapter.data.filter { it.checked })
                Logger.d(it.data)
            } else if (it is Result.Failure) {
                toast(it.msg)
            }
        });


        // Edit results only log or toast. The row's buyCount was changed locally before the
        // request, so a failure leaves the new count on screen.
        viewModel.editCart.observe(this,

            Observer {
                if (it is Result.Success) {
                    Logger.d("商品修改成功")
                } else if (it is Result.Failure) {
                    toast(it.msg)
                }
            })


        // The popup shown for the delete stays up through the reload and is dismissed when
        // cartList delivers.
        viewModel.deleteCart.observe(this, Observer {
            if (it is Result.Success) {
                viewModel.loadCartList()
            } else if (it is Result.Failure) {
                loadingView.dismiss()
                toast(it.msg)
            } else {
                loadingView.dismiss()
            }
        })


        // For example, a total of 120 shows as "120积分".
        viewModel.totalPoint.observe(this, Observer {
            findViewById<TextView>(R.id.tv_total_point).text = "${it}积分"
        })


    }

    /**
     * Reloading on every resume also refreshes the cart after returning from OrderConfirmActivity.
     */
    override fun onResume() {
        super.onResume()
        loadingView.show()
        viewModel.loadCartList()
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {

        // A null item ends the click with no change.
        val item = this.adapter.getItem(position) ?: return

        when (view.id) {
            R.id.tv_add -> {
                // The count is raised locally, then sent with editCart. The total is rebuilt from
                // ticked rows only, so changing an unticked row leaves it unchanged.
                item.buyCount += 1
                this.adapter.notifyDataSetChanged()
                viewModel.editCart(item.id, item.buyCount)
                val checkList = this.adapter.data.filter { it.checked }
                viewModel.changeTotalPoint(checkList)
            }

            R.id.tv_cut -> {
                // A count of 1 stays 1, because 1 - 1 = 0 fails the check. Only delete removes a
                // row.
                if (item.buyCount - 1 > 0) {
                    item.buyCount -= 1
                    viewModel.editCart(item.id, item.buyCount)
                    this.adapter.notifyDataSetChanged()
                    val checkList = this.adapter.data.filter { it.checked }
                    viewModel.changeTotalPoint(checkList)
                }
            }

            R.id.checkbox -> {
                // The checkbox has already toggled when this runs, so isChecked is the new state,
                // and it is copied into the item.
                item.checked = (view as CheckBox).isChecked
                val checkList = this.adapter.data.filter { it.checked }
                viewModel.changeTotalPoint(checkList)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_delete -> {
                // Two ticked rows, for example, give a two-id list for deleteCart. An empty
                // selection only shows a toast.
                val checkList = adapter.data.filter { it.checked }
                if (checkList.isEmpty()){
                    toast("请您选择您要删除的商品")
                }else{
                    val list: ArrayList<String> = ArrayList()
                    for (cartBean in checkList) {
                        list.add(cartBean.id)
                    }
                    loadingView.show()
                    viewModel.deleteCart(list)
                }

            }

            R.id.tv_submit->{
                val checkList = adapter.data.filter { it.checked }
                if (checkList.isEmpty()){
                    toast("您还没选择要购买的商品")
                    return
                }
                // The ticked rows are posted sticky before the start, so OrderConfirmActivity can
                // still receive them after it starts and registers.
                EventBus.getDefault().postSticky(checkList)
                startActivity(Intent(this, OrderConfirmActivity::class.java))
            }

            R.id.checkbox ->{
                val check = (v as CheckBox)
                // Select-all copies its own new state into every row, and notifyDataSetChanged
                // redraws the row checkboxes to match.
                adapter.data.forEach {
                    it.checked = check.isChecked
                }
                adapter.notifyDataSetChanged()
                val checkList = adapter.data.filter { it.checked }
                viewModel.changeTotalPoint(checkList)
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home id is the up arrow enabled in initViews.
        if ((item!!.itemId == android.R.id.home)) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
