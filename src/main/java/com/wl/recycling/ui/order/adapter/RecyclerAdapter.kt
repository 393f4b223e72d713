/*
 * Fills one recycling-item row from an OrderInfo.RecoveryInfo. The row shows the item name, the
 * points per unit (the point value, then "积分/", then the unit) and the count as text.
 */
package com.wl.recycling.ui.order.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.wl.recycling.R
import com.wl.recycling.bean.OrderInfo

class RecyclerAdapter : BaseQuickAdapter<OrderInfo.RecoveryInfo, BaseViewHolder>(R.layout.app_recycler_item_recycling_info) {
    override fun convert(helper: BaseViewHolder, item: OrderInfo.RecoveryInfo) {
        helper.setText(R.id.tv_shop_name, item.recoveryName)
            .setText(R.id.tv_point, item.recoveryPoint.toString()+"积分/" + item.recoveryUnit)
            .setText(R.id.tv_num, item.recoveryCount.toString())
    }
}
