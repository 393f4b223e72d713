/*
 * Wraps children left to right into rows with an 8dp gap between chips and between rows, and can
 * fill itself with text chips. onMeasure and onLayout walk the children with the same row-break
 * test, skipping GONE ones. setTextViewFormat builds the chips, setSelect decides whether their
 * clicks change selection, and itemSelected reads it back.
 */
package com.valrizo.common.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.valrizo.common.util.DeviceUtil

/** Lays its children out in rows, wrapping to a new row when one is full. */
class FlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs) {

    /**
     * Gap in pixels, used both between chips in a row and between rows.
     */
    private val spacing = DeviceUtil.dip2px(context, 8f)
    private var selectable = false

    /** The text of the selected child, null when none is selected. */
    val itemSelected: String?
        get() = (0 until childCount).map { getChildAt(it) }.firstOrNull { it.isSelected }
            ?.let { (it as? TextView)?.text?.toString() }

    /** With true, a click selects that child and unselects the others. */
    fun setSelect(select: Boolean) {
        // Read at click time, so it also affects chips that were already built.
        selectable = select
    }

    /** Replaces the children by one TextView per value, with that text colour and background. */
    fun setTextViewFormat(list: List<String>, textColor: ColorStateList?, @DrawableRes bgRes: Int) {
        // Old chips and their selection are dropped.
        removeAllViews()
        val padH = DeviceUtil.dip2px(context, 12f)
        val padV = DeviceUtil.dip2px(context, 6f)
        for (value in list) {
            val item = TextView(context)
            item.text = value
            textColor?.let { item.setTextColor(it) }
            item.setBackgroundResource(bgRes)
            item.setPadding(padH, padV, padH, padV)
            // Compared by identity, so chips with equal text still leave only the tapped one
            // selected.
            item.setOnClickListener { clicked ->
                if (selectable) for (i in 0 until childCount) getChildAt(i).isSelected = getChildAt(i) === clicked
            }
            addView(item)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no width limit every child stays on one row.
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
        else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        var widest = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // The x > 0 test means a child wider than the row starts a row of its own without
            // leaving an empty row above. Example: row width 300, gap 8, chips 120 and 150 reach
            // 278 and fit; a third chip 40 wide would end at 326 and wraps.
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                y += rowHeight + spacing
                rowHeight = 0
            }
            x += child.measuredWidth
            // widest is taken before the gap is added, so a row's trailing gap is not counted.
            widest = maxOf(widest, x)
            x += spacing
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        // Height is the top of the last row plus that row's tallest child; resolveSize fits both
        // to the parent's spec.
        setMeasuredDimension(
            resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(y + rowHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Same break test as onMeasure, against the width actually given.
        val maxWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                y += rowHeight + spacing
                rowHeight = 0
            }
            val left = paddingLeft + x
            val top = paddingTop + y
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x += child.measuredWidth + spacing
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }
}
