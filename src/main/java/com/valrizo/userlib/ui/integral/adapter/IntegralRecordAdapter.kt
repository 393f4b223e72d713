/*
 * Binds each Point record to a recycler row: change description, time, the change content after an
 * order-number label, and the change value, whose text color depends on its sign.
 */
package com.valrizo.userlib.ui.integral.adapter

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.valrizo.userlib.R
import com.valrizo.userlib.bean.Point
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class IntegralRecordAdapter :
    BaseQuickAdapter<Point, BaseViewHolder>(R.layout.user_recycler_item_integral_record) {
    override fun convert(helper: BaseViewHolder, item: Point) {
        with(helper) {
            setText(R.id.tv_name, item.changeTypeDesc)
            setText(R.id.tv_time, item.createTime)
            setText(R.id.tv_orderNo, "订单编号：${item.changeContent}")
            setText(R.id.tv_point, item.changeValue.toString())
            // Only strictly positive values get the main color; zero and negative values both take
            // the fixed hex color.
            if (item.changeValue > 0) {
                setTextColor(R.id.tv_point, ContextCompat.getColor(mContext, R.color.color_main))
            } else {
                setTextColor(R.id.tv_point, Color.parseColor("#F6625B"))
            }
        }
    }
}
