package com.valrizo.common.util

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar

object ToolbarHelper {

    /** Adds text as a title centred in the toolbar, in the ARGB colour color. */
    fun addMiddleTitle(context: Context, text: CharSequence, color: Int, toolbar: Toolbar) {
        val title = TextView(context)
        title.text = text
        title.setTextColor(color)
        title.textSize = 18f
        toolbar.addView(
            title,
            Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        )
    }

    /** The same, in black. */
    fun addMiddleTitle(context: Context, text: CharSequence, toolbar: Toolbar) {
        addMiddleTitle(context, text, Color.BLACK, toolbar)
    }
}
