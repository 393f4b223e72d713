/*
 * Centered popup that inflates the attention layout. onCreate gives the cancel icon a click
 * listener that closes the popup by calling dismiss.
 */
package com.wl.recycling.ui.widget

import android.content.Context
import android.view.View
import android.widget.ImageView

import com.lxj.xpopup.core.CenterPopupView
import com.wl.recycling.R

class ImageAttentionView(context: Context) : CenterPopupView(context) {
    override fun getImplLayoutId(): Int {
        return R.layout.app_center_popup_attention
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<ImageView>(R.id.iv_cancel).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }
}
