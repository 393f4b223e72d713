/*
 * Binds the user's orders to list rows. For each order it maps tradeState to a status label, shows
 * the creation time and fills a nested RecyclerView with the order's SKU lines through an adapter
 * built for that row. Tapping the row or any SKU line opens OrderDetailActivity with the order id
 * under the "orderId" extra.
 */
package com.wl.mall.adapter

import android.content.Intent
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.wl.mall.OrderDetailActivity
import com.wl.mall.R
import com.wl.mall.bean.OrderInfo

/**
 * 我的订单列表adapter
 */
class OrderListAdapter : BaseQuickAdapter<OrderInfo, BaseViewHolder>(R.layout.mall_recycler_item_order_list) {
    override fun convert(helper: BaseViewHolder, item: OrderInfo) {
        // This default matches the label for state 0, so any tradeState outside 0..3 also shows
        // 待发货.
        var state = "待发货"
        when (item.tradeState) {
            0 -> {
                state = "待发货"
            }
            1 -> {
                state = "已发货"
            }
            2 -> {
                state = "已取消"
            }
            3 -> {
                state = "售后中"
            }
        }

        helper.setText(R.id.tv_time, item.createTime)
                .setText(R.id.tv_state, state)
        val recyclerView = helper.getView<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        // The nested adapter is rebuilt on every bind so a recycled row shows this order's SKUs.
        recyclerView.adapter = initAdapter(item)
        helper.itemView.setOnClickListener {
            val intent = Intent(mContext, OrderDetailActivity::class.java)
            // NEW_TASK lets startActivity run from mContext even when that context is not an
            // Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("orderId", item.id)
            mContext.startActivity(intent)
        }
    }

    private fun initAdapter(orderInfo: OrderInfo): BaseQuickAdapter<OrderInfo.SkuInfo, BaseViewHolder> {
        // The nested adapter uses orderInfo.skuInfoList as its data.
        val adapter = object : BaseQuickAdapter<OrderInfo.SkuInfo, BaseViewHolder>(R.layout.mall_recycler_item_order_list_item, orderInfo.skuInfoList) {
            override fun convert(helper: BaseViewHolder, item: OrderInfo.SkuInfo) {
                helper.setText(R.id.tv_name, item.spuName)
                        .setText(R.id.tv_price, "${item.skuPoint}积分")
                        .setText(R.id.tv_num, "x" + item.buyCount.toString())
                Glide.with(mContext).load(item.skuImages).into(helper.getView<ImageView>(R.id.iv_image))
                // This handler captures the outer orderInfo, so tapping a single SKU line opens
                // the whole order's detail screen.
                helper.itemView.setOnClickListener {
                    val intent = Intent(mContext, OrderDetailActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("orderId", orderInfo.id)
                    mContext.startActivity(intent)
                }
            }
        }
        return adapter
    }

}
