/*
 * Shows one goods item whose id comes from the launching intent, loads its detail through
 * MallViewModel and lets the user pick a quantity and a spec before adding it to the cart.
 * onCreate builds the view model and loading popup, then initViews reads the id, starts the
 * request, wires the clicks and calls initEvent to observe results. The detail observer fills the
 * page and builds the spec popup, whose callback writes quantity and spec back into TextViews that
 * onClick later reads to find the matching sku. The loading popup is shown before each request and
 * dismissed by each observer.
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
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.ToolbarHelper
import com.bumptech.glide.Glide
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.wl.mall.bean.GoodsDetail
import com.wl.mall.factory.ViewModelFactory
import com.wl.mall.widget.SpecBottomView

class GoodsDetailActivity : BaseActivity(),View.OnClickListener {

    /**
     * Stays empty unless the intent carries a "goodId" extra; an empty id makes initViews finish
     * the activity.
     */
    private var goodId = ""
    private lateinit var viewModel:MallViewModel
    private lateinit var loadingView: LoadingPopupView
    /**
     * Assigned only in the Success branch of the goods detail observer, together with
     * specBottomView.
     */
    private lateinit var goodsDetail: GoodsDetail
    private lateinit var specBottomView: SpecBottomView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods_detail)
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(MallViewModel::class.java)
        loadingView = XPopup.Builder(this).asLoading()
        initViews()
    }

    private fun initViews() {
        intent?.also {
            goodId = it.getStringExtra("goodId")
        }
        // finish() does not return from this method, so the toolbar and click listeners below are
        // still set up.
        if (TextUtils.isEmpty(goodId)){
            toast("数据异常，请您重试！")
            finish()
        } else {
            loadingView.show()
            viewModel.getGoodsDetail(goodId)
        }

        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        ToolbarHelper.addMiddleTitle(this, "商品详情", Color.BLACK, toolbar)

        findViewById<TextView>(R.id.tv_add).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_cut).setOnClickListener(this)
        findViewById<TableRow>(R.id.tr_spec).setOnClickListener(this)
        findViewById<Button>(R.id.btn_add_cart).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_cart).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_mall_home).setOnClickListener(this)

        initEvent()
    }

    private fun initEvent() {
        // Either result dismisses the loading popup; Success fills both image views with the main
        // image, shows the name and the point price with a 积分 suffix, and builds the spec popup
        // around the detail.
        viewModel.goodsDetail.observe(this, Observer {
            loadingView.dismiss()
            if (it is Result.Success){
                Glide.with(this).load(it.data.item.mainImage).into(findViewById<ImageView>(R.id.iv_image))
                Glide.with(this).load(it.data.item.mainImage).into(findViewById<ImageView>(R.id.iv_01))
                goodsDetail = it.data
                findViewById<TextView>(R.id.tv_name).text = it.data.item.itemName
                findViewById<TextView>(R.id.tv_price).text = "${it.data.item.point}积分"
                // The result is cast back to SpecBottomView so that onClick can call setNum before
                // showing it.
                specBottomView = XPopup.Builder(this).hasShadowBg(true).asCustom(
                    SpecBottomView(this).setGoodsDetail(it.data).setListener(object : SpecBottomView.OnSpecChooseListener {
                        override fun choose(num: String, spec: String) {
                            findViewById<TextView>(R.id.tv_num).text = num
                            findViewById<TextView>(R.id.tv_spec).text = "已选择：“$spec”"
                        }
                    })
                ) as SpecBottomView
            } else if (it is Result.Failure){
                toast(it.msg)
            }
        })
        // Reports the outcome of the request sent from the btn_add_cart branch.
        viewModel.addCart.observe(this, Observer {
            loadingView.dismiss()
            if (it is Result.Success){
                toast("已加入购物车")
            } else if (it is Result.Failure){
                toast(it.msg)
            }
        })
    }

    /**
     * The up arrow enabled in initViews arrives as android.R.id.home and closes the page; other
     * items go to super.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item!!.itemId){
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.tr_spec -> {
                // The popup exists only once the detail has arrived.
                if (!::specBottomView.isInitialized) return
                // Passes the page's current quantity so the popup opens with the same count.
                specBottomView.setNum(findViewById<TextView>(R.id.tv_num).text.toString())
                specBottomView.show()


            }
            R.id.tv_add -> {
                // tv_num is parsed as an Int and raised by one.
                val num = findViewById<TextView>(R.id.tv_num).text.toString().toInt()
                findViewById<TextView>(R.id.tv_num).text = "${num + 1}"
            }
            R.id.tv_cut -> {
                val num = findViewById<TextView>(R.id.tv_num).text.toString().toInt()
                // Keeps the quantity at least 1: from 2 it drops to 1, from 1 nothing changes.
                if ((num -1 ) > 0){
                    findViewById<TextView>(R.id.tv_num).text = "${num - 1}"
                }
            }
            R.id.tv_mall_home -> {
                finish();
            }
            R.id.tv_cart -> {
                // Opens the cart and closes this page, so going back from the cart skips the
                // detail.
                val mIntent = Intent(this, ShoppingCarActivity::class.java)
                startActivity(mIntent)
                finish()
            }
            R.id.btn_add_cart -> {
                var spec = findViewById<TextView>(R.id.tv_spec).text.toString()
                val num = findViewById<TextView>(R.id.tv_num).text.toString()
                // Only a label written by the choose callback passes; any other text means no spec
                // was picked yet.
                if (spec.contains("已选择")){
                    // strip the leading label with its opening quote and the closing quote
                    spec = spec.substring(5, spec.length - 1)
                } else {
                    toast("请您选择商品规格")
                    return
                }
                // Sends the id of the first sku whose specs text equals the chosen spec, with the
                // current quantity; when no sku matches, this loop sends nothing.
                for (sku in goodsDetail.skus) {
                    if (spec == sku.specs){
                        loadingView.show()
                        viewModel.addCart(sku.id, findViewById<TextView>(R.id.tv_num).text.toString())
                        break
                    }
                }
                // An empty chosen spec, from a label of 已选择：“”, sends the request with an empty
                // sku id.
                if (spec.isEmpty()){
                    loadingView.show()
                    viewModel.addCart("", findViewById<TextView>(R.id.tv_num).text.toString())
                }
            }
        }
    }
}
