/*
 * A centered XPopup dialog built from app_center_popup_update. onCreate attaches this view as the
 * click listener for the cancel and update views, and the dialog width is capped at a fraction of
 * the screen.
 */
package com.wl.recycling.ui.widget

import android.content.Context
import android.view.View
import com.valrizo.common.util.DeviceUtil
import com.lxj.xpopup.core.CenterPopupView
import com.wl.recycling.R
import kotlinx.android.synthetic.main.app_center_popup_update.view.*
import kotlin.math.roundToInt

class UpdateView(context: Context) : CenterPopupView(context), View.OnClickListener {
    override fun getImplLayoutId(): Int {
        return R.layout.app_center_popup_update
    }

    override fun onCreate() {
        super.onCreate()

        initView()
    }

    private fun initView() {
        //  更新
        iv_cancel.setOnClickListener(this)
        btn_update.setOnClickListener(this)
    }


    override fun onClick(v: View) {

        when (v.id) {

            com.valrizo.userlib.R.id.iv_cancel -> {
                dismiss()
            }

        }

    }


    override fun getMaxWidth(): Int {
        // The cap is 65% of the screen width, rounded. For example, a 1080px screen gives 702px.
        return (DeviceUtil.getScreenWidth(context) * 0.65).roundToInt()
    }
}
