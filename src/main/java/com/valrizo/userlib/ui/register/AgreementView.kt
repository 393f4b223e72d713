/*
 * A centred popup whose confirm button calls the listener set by setListener and then closes the
 * popup.
 */
package com.valrizo.userlib.ui.register

import android.content.Context
import android.widget.TextView
import com.valrizo.userlib.R
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.interfaces.OnConfirmListener

/**
 * 用户协议与隐私政策弹窗：同意后回调 listener
 */
class AgreementView(context: Context) : CenterPopupView(context) {

    private var listener: OnConfirmListener? = null

    override fun getImplLayoutId(): Int {
        return R.layout.user_center_popup_agreement
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Without a listener the popup still closes.
            listener?.onConfirm()
            dismiss()
        }
    }

    /**
     * Returns this so it can be chained when the popup is built.
     */
    fun setListener(listener: OnConfirmListener): AgreementView {
        this.listener = listener
        return this
    }
}
