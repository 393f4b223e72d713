/*
 * Binds each OrderInfo to one order-list row. The rider name, city plus district, detail address,
 * creation time and trade state go into text views. The total price shows only when positive. The
 * rider avatar loads through Glide into the NiceImageView.
 */
package com.wl.recycling.ui.order.adapter

import com.valrizo.common.util.DeviceUtil
import com.valrizo.common.widget.NiceImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.wl.recycling.R
import com.wl.recycling.bean.OrderInfo

class OrderStateAdapter : BaseQuickAdapter<OrderInfo, BaseViewHolder>(R.layout.app_recycler_item_order_state_list, null) {
    override fun convert(helper: BaseViewHolder, item: OrderInfo) {
        helper.setText(R.id.tv_shop_name, item.riderName)
            .setText(R.id.tv_address, item.addrCityName + item.addrDistName)
            .setText(R.id.tv_address_detail, item.addrDetailArea)
            .setText(R.id.tv_order_time, item.createTime)
            .setText(R.id.tv_state, item.tradeStateName)
        // The else branch matters because rows are recycled: without it, a row reused for an order
        // with no positive price would keep showing the earlier order's amount.
        if (item.totalPrice > 0) {
            helper.setText(R.id.tv_money, item.totalPrice.toString()+"元")
            helper.setVisible(R.id.tv_money, true)
        } else {
            helper.setVisible(R.id.tv_money, false)
        }
        // The image is requested at 73dp converted to pixels. If loading fails, the default user
        // drawable is shown.
        Glide.with(mContext).load(item.riderHeadImage)
            .override(DeviceUtil.dip2px(mContext, 73f))
            .error(R.drawable.app_ic_user_default_image)
            .into(helper.itemView.findViewById<NiceImageView>(R.id.iv_image))
    }
}
