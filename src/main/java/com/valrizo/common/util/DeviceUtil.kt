/*
 * Pixel sizes taken from the context's display metrics.
 */
package com.valrizo.common.util

import android.content.Context

object DeviceUtil {
    /**
     * Adding 0.5 before truncating rounds to nearest: 5dp at density 1.5 is 7.5, which becomes 8.
     */
    fun dip2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /** Screen width in pixels. */
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
}
