/*
 * Shows one recycling order's progress card by inflating app_view_state into this
 * ConstraintLayout. setOrderInfo maps the order's tradeStateInt to a State constant, stores the
 * order id and fills the rider's name, service count, photo and rating; setState then shows or
 * hides each child view. The cancel and pay buttons both read the stored order id, so setOrderInfo
 * or setOrderId should run before either is tapped, and setViewModel must run before cancel is
 * tapped.
 */
package com.wl.recycling.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.alibaba.android.arouter.launcher.ARouter
import com.valrizo.common.util.DeviceUtil
import com.valrizo.common.widget.NiceImageView
import com.bumptech.glide.Glide
import com.wl.recycling.R
import com.wl.recycling.bean.OrderInfo
import com.wl.recycling.ui.MainViewModel
import kotlinx.android.synthetic.main.app_view_state.view.*
import kotlin.annotation.AnnotationRetention

class StateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Retention is SOURCE and there is no IntDef, so this only marks the parameter of setState and
     * does not limit which Int callers pass.
     */
    @kotlin.annotation.Retention(AnnotationRetention.SOURCE)
    annotation class State {
        companion object {
            const val WAITING = 1
            const val HAVE_ORDER = 2
            const val PROCESSING = 4
            const val PAY = 5
        }
    }

    /**
     * This is lateinit, so tapping tv_operation before setViewModel throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: MainViewModel

    /**
     * Starts empty and is replaced by setOrderInfo or setOrderId. The cancel and pay handlers read
     * it when clicked, not when they are created.
     */
    private var currentOrderId: String = ""


    init {
        // Inflation must come before the listeners below, because the synthetic view references
        // only resolve after the layout is attached to this view.
        LayoutInflater.from(context).inflate(R.layout.app_view_state, this)


        // This forwards the stored id to the view model's cancel call.
        tv_operation.setOnClickListener {
            viewModel.cancelOrder(currentOrderId)
        }

        // This routes to the pay screen and passes the current id under the key "orderId".
        tv_pay.setOnClickListener {
            ARouter.getInstance().build("/pay/pay")
                .withString("orderId", currentOrderId)
                .navigation()
        }
    }

    /**
     * Every branch of setState sets tv_content to GONE, so call this after setState or the text
     * will be hidden again.
     */
    fun setContent(text: String) {
        tv_content.text = text
        tv_content.visibility = VISIBLE

    }

    /**
     * The image is resized to 70dp converted to pixels. The default user drawable is shown while
     * loading and also if loading fails.
     */
    fun setWorkerImage(imageUrl: String) {
        // 加载头像
        Glide.with(context).load(imageUrl)
            .override(DeviceUtil.dip2px(context, 70f))
            .placeholder(R.drawable.app_ic_user_default_image)
            .error(R.drawable.app_ic_user_default_image)
            .into(iv_image)
    }

    /**
     * 设置评分
     */
    fun setRatingBar(points: Float) {

        ratingBar.setRating(points)
    }

    /**
     * 设置描述
     */
    fun setDescribe(text: String) {
        // setOrderInfo overwrites this text for trade states 10, 20 and 30.
        tv_des.text = text
    }

    /**
     * 设置状态
     */
    fun setState(@State state: Int) {

        // Each branch sets all nine views explicitly, so the result does not depend on the
        // previous state. A value that matches no constant changes nothing.
        when (state) {

            State.WAITING -> { // 呼叫上门  待接单状态
                tv_content.visibility = GONE
                iv_image.visibility = GONE
                tv_name.visibility = GONE
                tv_des.visibility = GONE
                fl_layout.visibility = GONE
                tv_tips.visibility = VISIBLE
                tv_operation.visibility = VISIBLE
                tv_01.visibility = GONE
                tv_pay.visibility = GONE
            }
            State.HAVE_ORDER -> { // 有人接单 
                tv_content.visibility = GONE
                iv_image.visibility = VISIBLE
                tv_name.visibility = VISIBLE
                tv_des.visibility = VISIBLE
                fl_layout.visibility = VISIBLE
                tv_tips.visibility = GONE
                tv_operation.visibility = VISIBLE
                tv_01.visibility = GONE
                tv_pay.visibility = GONE
            }
            State.PROCESSING -> { // 回收人员前往 回收中
                tv_content.visibility = GONE
                iv_image.visibility = VISIBLE
                tv_name.visibility = VISIBLE
                tv_des.visibility = VISIBLE
                fl_layout.visibility = VISIBLE
                tv_tips.visibility = GONE
                tv_operation.visibility = GONE
                tv_01.visibility = VISIBLE
                tv_pay.visibility = GONE
            }
            State.PAY -> { // 完成回收 支付
                tv_content.visibility = GONE
                iv_image.visibility = VISIBLE
                tv_name.visibility = VISIBLE
                tv_des.visibility = VISIBLE
                fl_layout.visibility = VISIBLE
                tv_tips.visibility = GONE
                tv_operation.visibility = GONE
                tv_01.visibility = GONE
                tv_pay.visibility = VISIBLE
            }
        }
    }


    fun setOrderInfo(orderInfo: OrderInfo) {

        // The id is stored even when the trade state below matches no branch.
        currentOrderId = orderInfo.id

        // Trade codes map as 0→WAITING, 10→HAVE_ORDER, 20→PROCESSING and 30→PAY. For example, 20
        // with riderTradeTotalCount 12 shows tv_01 and the text "已服务12人", and hides the cancel and
        // pay buttons.
        when (orderInfo.tradeStateInt) {
            0 -> { // 呼叫上门  待接单状态
                setState(State.WAITING)
            }
            20 -> { // 回收人员前往 回收中
                setState(State.PROCESSING)
                tv_name.text = orderInfo.riderName
                tv_des.text = "已服务" + orderInfo.riderTradeTotalCount + "人"
                setWorkerImage(orderInfo.riderHeadImage)
                // With an average of 0 or less, the rating bar keeps whatever value it showed
                // before.
                if (orderInfo.riderCommentAvg > 0) {
                    setRatingBar(orderInfo.riderCommentAvg)
                }
            }
            30 -> {
                setState(State.PAY)
                tv_name.text = orderInfo.riderName
                tv_des.text = "已服务" + orderInfo.riderTradeTotalCount + "人"
                setWorkerImage(orderInfo.riderHeadImage)
                if (orderInfo.riderCommentAvg > 0) {
                    setRatingBar(orderInfo.riderCommentAvg)
                }
            }
            10 -> {
                setState(State.HAVE_ORDER)
                tv_name.text = orderInfo.riderName
                tv_des.text = "已服务" + orderInfo.riderTradeTotalCount + "人"
                setWorkerImage(orderInfo.riderHeadImage)
                if (orderInfo.riderCommentAvg > 0) {
                    setRatingBar(orderInfo.riderCommentAvg)
                }
            }
        }

    }


    fun setViewModel(viewModel: MainViewModel) {
        this.viewModel = viewModel
    }

    /**
     * This updates only the id used by the buttons and leaves every view unchanged.
     */
    fun setOrderId(id: String) {
        currentOrderId = id

    }

}
