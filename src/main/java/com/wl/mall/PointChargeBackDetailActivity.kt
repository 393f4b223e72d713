/*
 * Runs in one of two modes chosen by the extras. Apply mode loads the order, lists its items, lets
 * the user add photos that are uploaded one at a time, and submits the reason, items and uploaded
 * image URLs. Record mode loads a return record, shows its non-empty fields and, in state 2,
 * submits the shipment and reloads the record. Each request shows the one shared loading popup,
 * each observer dismisses it first, and answers arrive as JSON text that this class parses with
 * Gson.
 */
package com.wl.mall

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.collection.ArrayMap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrizo.common.app.Constant
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.ToolbarHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.wl.mall.adapter.OrderBackImageAdapter
import com.wl.mall.adapter.PointChargeBackAdapter
import com.wl.mall.bean.BackOrderBean
import com.wl.mall.bean.ImageBean
import com.wl.mall.bean.OrderInfo
import com.wl.mall.factory.ViewModelFactory
import com.wl.mall.widget.TableLayoutView

/**
 * 积分退单: with the "orderId" extra the user applies for the return of that order (reason and
 * photos, every item with its bought count); with the "id" extra it shows a return record and, while
 * its backState is 2 (待寄货), takes the return shipment.
 */
class PointChargeBackDetailActivity : BaseActivity() {
    private lateinit var viewModel: OrderViewModel
    private lateinit var loadingView: LoadingPopupView
    private lateinit var adapter: PointChargeBackAdapter
    private lateinit var imageAdapter: OrderBackImageAdapter
    /**
     * Taken from the extras; an empty orderId selects record mode.
     */
    private var orderId = ""
    /**
     * Return record id, used both to load the record and to submit the shipment.
     */
    private var id = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point_charge_back_detail)
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(OrderViewModel::class.java)
        loadingView = XPopup.Builder(this).asLoading()
        initViews()
    }

    private fun initViews() {
        orderId = intent.getStringExtra("orderId") ?: ""
        id = intent.getStringExtra("id") ?: ""
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayHomeAsUpEnabled(true)
        }
        // Missing extras become empty strings, and the mode depends on orderId alone, so with both
        // extras present apply mode wins.
        val apply = !TextUtils.isEmpty(orderId)
        ToolbarHelper.addMiddleTitle(this, if (apply) "申请退货" else "退单详情", Color.BLACK, toolbar)

        adapter = PointChargeBackAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        imageAdapter = OrderBackImageAdapter()
        findViewById<RecyclerView>(R.id.rv_image).layoutManager = GridLayoutManager(this, 4)
        findViewById<RecyclerView>(R.id.rv_image).adapter = imageAdapter
        findViewById<View>(R.id.ll_apply).visibility = if (apply) View.VISIBLE else View.GONE
        // The shipment form stays hidden until a loaded record is in state 2.
        findViewById<View>(R.id.ll_send).visibility = View.GONE
        initEvent()

        loadingView.show()
        if (apply) {
            // The camera slot stays last; picked photos go in front of it.
            imageAdapter.setNewData(arrayListOf(ImageBean(0)))
            // Only the type-0 camera slot opens the picker; tapping a photo does nothing.
            imageAdapter.setOnItemClickListener { _, _, position ->
                if (imageAdapter.getItem(position)?.imgaeType == 0) openGallery()
            }
            findViewById<Button>(R.id.btn_apply).setOnClickListener { applyBack() }
            // Its answer arrives in orderDetail.
            viewModel.getOrderDetail(orderId)
        } else {
            findViewById<Button>(R.id.btn_send).setOnClickListener {
                loadingView.show()
                // The field texts are read at tap time and sent as given; the answer arrives in
                // sendInfo.
                viewModel.sendPointOrderBack(
                    id,
                    findViewById<EditText>(R.id.et_sender_name).text.toString(),
                    findViewById<EditText>(R.id.et_sender_phone).text.toString(),
                    findViewById<EditText>(R.id.et_express_name).text.toString(),
                    findViewById<EditText>(R.id.et_express_code).text.toString()
                )
            }
            viewModel.getBackOrderDetail(id)
        }
    }

    private fun initEvent() {
        // Every observer dismisses the popup first, then handles Success and Failure; Result.Error
        // only closes the popup.
        viewModel.orderDetail.observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    // The answer is read as a list of orders, and its first entry is shown.
                    val list: List<OrderInfo> = Gson().fromJson(it.data, object : TypeToken<List<OrderInfo>>() {}.type)
                    val info = list[0]
                    adapter.setNewData(info.skuInfoList)
                    // District and detail are joined with no separator into one address line.
                    showAddress(info.addrName, info.addrPhone, info.addrDistName + info.addrDetail)
                    findViewById<TableLayoutView>(R.id.tl_info).setList(listOf(
                        TableLayoutView.Item("订单编号", info.tradeNumber),
                        TableLayoutView.Item("兑换时间", info.createTime),
                        TableLayoutView.Item("合计", "${info.payTotalPoint}积分")
                    ))
                }
                is Result.Failure -> toast(it.msg)
            }
        })
        // A record answer is the JSON text of a single object.
        viewModel.backOrderDetail.observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> showBackOrder(Gson().fromJson(it.data, BackOrderBean::class.java))
                is Result.Failure -> toast(it.msg)
            }
        })
        // On success the list is only redrawn; applyBack later sends the imageUrl of each photo
        // that has one.
        viewModel.upload.observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> imageAdapter.notifyDataSetChanged()
                is Result.Failure -> toast(it.msg)
            }
        })
        viewModel.applyOrderBack.observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    toast("退货申请已提交")
                    finish()
                }
                is Result.Failure -> toast(it.msg)
            }
        })
        viewModel.sendInfo.observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    toast("寄件信息已提交")
                    // After the shipment is accepted the record is reloaded, so its new state, and
                    // whether the form still shows, come from the server.
                    loadingView.show()
                    viewModel.getBackOrderDetail(id)
                }
                is Result.Failure -> toast(it.msg)
            }
        })
    }

    private fun showAddress(name: String?, phone: String?, address: String?) {
        findViewById<TextView>(R.id.tv_name).text = name
        findViewById<TextView>(R.id.tv_phone).text = phone
        findViewById<TextView>(R.id.tv_address).text = address
    }

    private fun showBackOrder(bean: BackOrderBean) {
        adapter.setNewData(bean.skuInfoList)
        showAddress(bean.addrName, bean.addrPhone, bean.addrDistName + bean.addrDetail)
        // Record photos replace the picker list and have no camera slot; text containing "http" is
        // kept as it is, while a relative path such as upload/a.jpg gets Constant.HOST put in
        // front.
        imageAdapter.setNewData(bean.backImagesList.map {
            ImageBean(1, imageUrl = if (it.contains("http")) it else Constant.HOST + it)
        })
        // An unknown state gives empty text, and the filter below then drops that row.
        val state = when (bean.backState) {
            0 -> "待审核"
            1 -> "审核失败"
            2 -> "待寄货"
            3 -> "待收货"
            4 -> "已完成"
            5 -> "已取消"
            else -> ""
        }
        val rows = arrayListOf(
            TableLayoutView.Item("退单编号", bean.backNumber),
            TableLayoutView.Item("订单编号", bean.pointTradeNumber),
            TableLayoutView.Item("申请时间", bean.createTime),
            TableLayoutView.Item("退货原因", bean.backReason),
            TableLayoutView.Item("退单状态", state),
            TableLayoutView.Item("退还积分", "${bean.pointTotal}积分"),
            TableLayoutView.Item("审核意见", bean.checkReason),
            TableLayoutView.Item("寄件人", bean.senderName),
            TableLayoutView.Item("快递公司", bean.senderExpressName),
            TableLayoutView.Item("快递单号", bean.senderExpressCode)
        )
        // Rows with empty content, such as a missing review note or the shipment fields before
        // sending, are left out.
        findViewById<TableLayoutView>(R.id.tl_info).setList(rows.filter { !TextUtils.isEmpty(it.content) })
        // Set on every reload, so the form disappears once the state moves past 2.
        findViewById<View>(R.id.ll_send).visibility = if (bean.backState == 2) View.VISIBLE else View.GONE
    }

    private fun applyBack() {
        // Each listed item is returned in full: backCount is its bought count, with no choice per
        // item.
        val list = ArrayList<ArrayMap<String, Any>>()
        adapter.data.forEach {
            val map = ArrayMap<String, Any>()
            map["detailId"] = it.detailId
            map["backCount"] = it.buyCount
            list.add(map)
        }
        // Only photos (type 1) with an uploaded URL are sent, joined by commas; the camera slot
        // and photos without an imageUrl are left out.
        val images = imageAdapter.data.filter { it.imgaeType == 1 && !TextUtils.isEmpty(it.imageUrl) }
            .joinToString(",") { it.imageUrl!! }
        loadingView.show()
        // The answer arrives in applyOrderBack, which toasts and closes on success.
        viewModel.applyPointOrderBack(orderId, findViewById<EditText>(R.id.et_reason).text.toString(), list, images)
    }

    private fun openGallery() {
        // Single choice with the camera offered and compression on; the result returns to
        // onActivityResult under CHOOSE_REQUEST.
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .theme(R.style.picture_default_style)
            .selectionMode(PictureConfig.SINGLE)
            .isCamera(true)
            .compress(true)
            .forResult(PictureConfig.CHOOSE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            for (media in PictureSelector.obtainMultipleResult(data)) {
                // The cropped path if the picker cropped the image, otherwise the compressed file
                // that openGallery asked for.
                val path = if (media.isCut) media.cutPath else media.compressPath
                val bean = ImageBean(1, path)
                // Inserted before the last element, the camera slot: [camera] becomes [photo,
                // camera].
                imageAdapter.data.add(imageAdapter.data.size - 1, bean)
                imageAdapter.notifyDataSetChanged()
                loadingView.show()
                // Each picked file is uploaded at once behind the loading popup; with single
                // selection this runs once per pick.
                viewModel.uploadPic(path, bean)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes the screen without submitting.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
