package com.valrizo.common.util

import android.app.Activity
import android.view.WindowManager

object StatusBarCompat {
    /** A translucent status bar with the content drawn under it; call before setContentView. */
    fun setStatusBarTranslucent(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }
}
