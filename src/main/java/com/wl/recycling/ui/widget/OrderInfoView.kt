/*
 * Vertical layout that renders a list of OrderInfoItem pairs as rows, with the text on the left
 * and the time on the right. setOrderInfoData clears the view and rebuilds one horizontal row per
 * item. A weighted Space between the two labels pushes the time to the row's end. Both labels use
 * the same dark grey at 16sp.
 */
package com.wl.recycling.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.Space
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

class OrderInfoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {
    init {
        this.orientation = VERTICAL
    }

    fun setOrderInfoData(list: List<OrderInfoItem>) {
        // An empty list returns without calling removeAllViews, so rows from the previous call
        // stay on screen.
        if (list.size > 0) {
            this.removeAllViews()
            list.forEach {
                val row = LinearLayoutCompat(context)
                row.orientation = HORIZONTAL
                val textView = TextView(context)
                textView.setTextColor(Color.parseColor("#333333"))
                textView.textSize = 16f
                textView.text = it.text
                row.addView(textView)
                val space = Space(context)
                // Zero width with weight 1 makes the Space take all leftover width in the
                // horizontal row.
                val spaceParams = LayoutParams(0, LayoutParams.WRAP_CONTENT)
                spaceParams.weight = 1f
                row.addView(space, spaceParams)
                val timeView = TextView(context)
                timeView.setTextColor(Color.parseColor("#333333"))
                timeView.textSize = 16f
                timeView.text = it.time
                row.addView(timeView)

                this.addView(row)
            }
        }
    }

    data class OrderInfoItem(val text: String, val time: String)
}
