/*
 * Custom TableLayout that shows label and content pairs as two-column rows on a fixed background
 * drawable, and rebuilds every row each time setList is called.
 */
package com.wl.mall.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.valrizo.common.util.DeviceUtil
import com.wl.mall.R

class TableLayoutView constructor(context: Context, attrs: AttributeSet) :
    TableLayout(context, attrs) {
    init {
        orientation = VERTICAL
        setBackgroundResource(R.drawable.mall_shape_order_detail_bg)
    }

    /**
     * 给TableLayout添加内容
     */
    fun setList(list: List<Item>) {
        // Clears earlier rows, so a repeat call replaces the table instead of appending to it; an
        // empty list leaves the table empty.
        removeAllViews()
        for (item in list) {
            val tableRow = TableRow(context)
            tableRow.gravity = Gravity.CENTER_VERTICAL
            val labelView = TextView(context)
            labelView.text = item.text
            labelView.setEms(6)
            labelView.setPadding(
                DeviceUtil.dip2px(context, 12f),
                DeviceUtil.dip2px(context, 6f),
                0,
                DeviceUtil.dip2px(context, 6f)
            )
            tableRow.addView(labelView)
            // Zero width with weight 1 lets the content take all the space left after the label,
            // and END gravity aligns its text to the right, 12dp in from the edge.
            val lp = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT)
            lp.rightMargin = DeviceUtil.dip2px(context, 12f)
            val contentView = TextView(context)
            contentView.text = item.content
            lp.weight = 1f
            contentView.gravity = Gravity.END
            tableRow.addView(contentView, lp)
            addView(tableRow)
        }
    }

    data class Item(val text: String, val content: String)
}
