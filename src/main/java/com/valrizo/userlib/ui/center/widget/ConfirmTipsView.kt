/*
 * Centered confirmation popup with a content line and cancel and confirm buttons. Callers set it
 * up with chained calls to setListener, setContent and setContentColor. onCreate wires both
 * buttons to onClick, which calls the stored listener. Cancel always dismisses the popup; confirm
 * dismisses it only when the popup's autoDismiss setting is on.
 */
package com.valrizo.userlib.ui.center.widget

import android.content.Context
import android.view.View
import android.widget.TextView
import com.valrizo.userlib.R
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener

class ConfirmTipsView(context: Context) : CenterPopupView(context), View.OnClickListener {


    override fun getImplLayoutId(): Int {
        return R.layout.user_center_popup_confirm_tips
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if(v.id == R.id.tv_cancel){
            if(cancelListener != null){
                cancelListener?.onCancel()
            }
            dismiss()
        }else if(v.id == R.id.tv_confirm){
            if(confirmListener != null){
                confirmListener?.onConfirm()
            }
            // With autoDismiss off, the confirm listener is responsible for dismissing the popup.
            if(popupInfo.autoDismiss){
                dismiss()
            }
        }
    }

    var cancelListener: OnCancelListener? = null
    var confirmListener: OnConfirmListener? = null

    /**
     * Both listeners are replaced together, so passing only one of them clears the other to null.
     */
    fun setListener(confirmListener: OnConfirmListener? = null,
                    cancelListener: OnCancelListener? = null): ConfirmTipsView {
        this.cancelListener = cancelListener
        this.confirmListener = confirmListener
        return this
    }

    fun setContent(text: String): ConfirmTipsView {
        findViewById<TextView>(R.id.tv_content).text = text
        return this
    }
    /**
     * Takes a color value, not a color resource id.
     */
    fun setContentColor(color: Int): ConfirmTipsView {
        findViewById<TextView>(R.id.tv_content).setTextColor(color)
        return this
    }

}
