/*
 * Binds after-sale orders to list rows. For each order it turns the numeric backState into a
 * status label, shows the creation time and fills a nested RecyclerView with the order's SKU lines
 * through an adapter built for that row. Tapping the row or any SKU line inside it opens
 * PointChargeBackDetailActivity with the order's id under the "id" extra, so every tap leads to
 * the same detail screen.
 */
package com.wl.mall.adapter

import android.content.Intent
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.wl.mall.PointChargeBackDetailActivity
import com.wl.mall.R
import com.wl.mall.bean.BackOrderBean
import com.wl.mall.bean.OrderInfo

/**
 * 售后订单列表
 */
class BackOrderAdapter : BaseQuickAdapter<BackOrderBean, BaseViewHolder>(R.layout.mall_recycler_item_order_list) {
    override fun convert(helper: BaseViewHolder, item: BackOrderBean) {
        // This default stays for any backState outside 0..5, so a value such as 6 or -1 shows this
        // label.
        var state = "待发货"
        when (item.backState) {
            0 -> {
                state = "待审核"
            }
            1 -> {
                state = "审核失败"
            }
            2 -> {
                state = "待寄货"
            }
            3 -> {
                state = "待收货"
            }
            4 -> {
                state = "已完成"
            }
            5 -> {
                state = "已取消"
            }
        }

        helper.setText(R.id.tv_time, item.createTime)
                .setText(R.id.tv_state, state)
        val recyclerView = helper.getView<RecyclerView>(R.id.recyclerView)
        // A fresh layout manager and adapter are set on every bind, so a recycled row shows this
        // order's SKU lines and not those of the order it held before.
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        recyclerView.adapter = initAdapter(item)
        helper.itemView.setOnClickListener {
            val intent = Intent(mContext, PointChargeBackDetailActivity::class.java)
            // NEW_TASK lets startActivity run from mContext even when that context is not an
            // Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("id", item.id)
            mContext.startActivity(intent)
        }
    }

    private fun initAdapter(backOrder: BackOrderBean): BaseQuickAdapter<OrderInfo.SkuInfo, BaseViewHolder> {
        // The nested adapter takes backOrder.skuInfoList as its data, and its click handler
        // captures backOrder, so tapping a SKU line opens the parent order, not the single SKU.
        val adapter = object : BaseQuickAdapter<OrderInfo.SkuInfo, BaseViewHolder>(R.layout.mall_recycler_item_order_list_item, backOrder.skuInfoList) {
            override fun convert(helper: BaseViewHolder, item: OrderInfo.SkuInfo) {
                helper.setText(R.id.tv_name, item.spuName)
                        .setText(R.id.tv_price, "${item.skuPoint}积分")
                        .setText(R.id.tv_num, "x" + item.buyCount.toString())
                Glide.with(mContext).load(item.skuImages).into(helper.getView<ImageView>(R.id.iv_image))
                helper.itemView.setOnClickListener {
                    val intent = Intent(mContext, PointChargeBackDetailActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("id", backOrder.id)
                    mContext.startActivity(intent)
                }
            }
        }
        return adapter
    }

}
