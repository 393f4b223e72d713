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
        // Clears old rows so repeated calls replace the table instead of appending.
        removeAllViews()
        for (i in list) {
            val tableRow = TableRow(context)
            tableRow.gravity = Gravity.CENTER_VERTICAL
            val text = TextView(context)
            text.text = i.text
            // A fixed width of 6 ems keeps every label column the same width.
            text.setEms(6)
            text.setPadding(
                DeviceUtil.dip2px(context, 12f),
                DeviceUtil.dip2px(context, 6f),
                0,
                DeviceUtil.dip2px(context, 6f)
            )
            tableRow.addView(text)
            // Width 0 with weight 1 gives the content cell all remaining row width, so Gravity.END
            // pins it to the right margin.
            val lp = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT)
            lp.rightMargin = DeviceUtil.dip2px(context, 12f)
            val c = TextView(context)
            c.text = i.content
            lp.weight = 1f
            c.gravity = Gravity.END
            tableRow.addView(c, lp)
            addView(tableRow)
        }
    }

    data class Item(val text: String, val content: String)
}
