/*
 * Binds OrderInfo rows in an order-picking list and keeps each order's isSelect flag in step with
 * its row's checkbox, so the selection lives on the data items and not on the recycled views.
 */
package com.wl.recycling.ui.invoice.adapter

import android.widget.CheckBox
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.orhanobut.logger.Logger
import com.wl.recycling.R
import com.wl.recycling.bean.OrderInfo

/**
 * <pre>
 *     desc    : 选择的订单信息 适配器
 * </pre>
 */
class SelectedOrderAdapter : BaseQuickAdapter<OrderInfo, BaseViewHolder>(
        R.layout.app_recycler_itme_invoice_seleted_order) {

    override fun convert(helper: BaseViewHolder, item: OrderInfo) {

        helper.setText(R.id.tv_date, item.createTime)
                .setText(R.id.tv_addr, item.addrCityName + item.addrDistName)
                .setText(R.id.tv_addr_detail, item.addrDetailArea)
                .setText(R.id.tv_price, "${item.totalPrice}")

        // Restores the checkbox from the item on every bind, because a recycled row still shows
        // the previous order's state.
        helper.setChecked(R.id.checkbox, item.isSelect)

        // The listener is set again on each bind, so a click always writes to the item bound at
        // that moment.
        helper.itemView.findViewById<CheckBox>(R.id.checkbox).setOnClickListener {
            item.isSelect = helper.itemView.findViewById<CheckBox>(R.id.checkbox).isChecked

            Logger.d(item.isSelect)
        }
    }
}
