/*
 * Binds each InvoiceBean to one row of the invoice list layout, filling in the date, a status, the
 * company, contact, phone and a joined address.
 */
package com.wl.recycling.ui.invoice.adapter

import android.text.TextUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.wl.recycling.R
import com.wl.recycling.bean.InvoiceBean

/**
 * <pre>
 *     desc    : 开票列表适配器
 * </pre>
 */
class InvoiceListAdapter : BaseQuickAdapter<InvoiceBean, BaseViewHolder>(R.layout.app_recycler_item_invoice_list, null) {

    override fun convert(helper: BaseViewHolder, item: InvoiceBean) {
        // The status depends only on expressId: an empty or null id gives the not-yet-invoiced
        // label, and any other value gives the invoiced label.
        val state = if (TextUtils.isEmpty(item.expressId)) "待开票" else "已开票"
        helper.setText(R.id.tv_date, item.createTime)
                .setText(R.id.tv_state, state)
                .setText(R.id.tv_company, item.compayName)
                .setText(R.id.tv_name, item.contactName)
                .setText(R.id.tv_phone, item.phoneNumber)
                .setText(R.id.tv_address, item.provName + item.cityName + item.distName + item.detailArea)
    }
}
