/*
 * Shows a user-center drawer with the user's phone text and avatar, and routes taps to login,
 * profile, orders, mall, after-sales or a customer-service dial prompt. onCreate fills the header
 * from Utils.isLogin and SPUtils, and registers the six tv_ views with onClick. onClick dispatches
 * on each view's tag by comparing it with string resources, and login state picks either the
 * target route or "/user/login". Avatar and phone taps decide by the phone text set in onCreate.
 * Branches that navigate also dismiss the drawer.
 */
package com.wl.recycling.ui.widget

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

import androidx.core.content.ContextCompat

import com.alibaba.android.arouter.launcher.ARouter
import com.valrizo.common.util.ArithUtil
import com.valrizo.common.util.DeviceUtil
import com.valrizo.common.util.SPUtils
import com.valrizo.common.util.Utils
import com.valrizo.userlib.ui.center.widget.ConfirmTipsView
import com.bumptech.glide.Glide
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.DrawerPopupView
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.yanzhenjie.permission.AndPermission
import com.wl.recycling.R
import com.wl.recycling.ui.order.MyOrderActivity
import kotlinx.android.synthetic.main.app_drawer_popup_user_center.view.*

class UserCenterDrawerView(context: Context) : DrawerPopupView(context), View.OnClickListener {
    override fun getImplLayoutId(): Int = R.layout.app_drawer_popup_user_center
    override fun onCreate() {
        super.onCreate()
        // onClick matches on v.tag, so each of these views needs a tag equal to one of the string
        // resources listed there; a view whose tag matches none of them does nothing when tapped.
        tv_01.setOnClickListener(this)
        tv_02.setOnClickListener(this)
        tv_03.setOnClickListener(this)
        tv_04.setOnClickListener(this)
        tv_05.setOnClickListener(this)
        tv_06.setOnClickListener(this)
        //判断是否登录
        if (!Utils.isLogin()) {
            // This literal doubles as the logged-out marker: the avatar and phone click handlers
            // compare against it, so changing it here means changing it there too.
            tv_phone.text = "点击登录"
        } else {
            // The phone number and avatar URL come from the SPUtils keys "phoneNumber" and
            // "headImage", and the number is shown through ArithUtil.hintPhone rather than as
            // stored.
            val number = SPUtils.getInstance().getString("phoneNumber")
            val headImage = SPUtils.getInstance().getString("headImage")
            tv_phone.text = ArithUtil.hintPhone(number)
            // Glide sizes the image to 73dp converted to pixels; the default avatar serves both
            // while loading and on failure.
            Glide.with(this)
                    .load(headImage)
                    .override(DeviceUtil.dip2px(context, 73f))
                    .error(R.drawable.app_ic_user_default_image)
                    .placeholder(R.drawable.app_ic_user_default_image)
                    .into(iv_image)
        }

        // The choice rests on the text set once in onCreate, not a fresh isLogin call, so a login
        // made while the drawer is open changes nothing here until onCreate runs again.
        iv_image.setOnClickListener {
            if (tv_phone.text.toString() == "点击登录") {
                ARouter.getInstance().build("/user/login").navigation()
                dismiss()
            } else {
                ARouter.getInstance().build("/user/info").navigation()
                dismiss()
            }

        }
        tv_phone.setOnClickListener {

            if (tv_phone.text.toString() == "点击登录") {
                ARouter.getInstance().build("/user/login").navigation()
                dismiss()
            } else {
                ARouter.getInstance().build("/user/info").navigation()
                dismiss()
            }
        }
    }

    // Tags are compared with strings resolved on each click through getString, and the first equal
    // branch runs. In most branches a logged-in user goes to the target and anyone else to
    // "/user/login".
    override fun onClick(v: View) {
        when (v.tag) {
            getString(R.string.app_order_manager) -> {
                if (Utils.isLogin()) {
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the popup's context
                    // is not an Activity.
                    context.startActivity(Intent(context, MyOrderActivity::class.java)
                            .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
                    dismiss()
                } else {
                    ARouter.getInstance().build("/user/login").navigation()
                    dismiss()
                }
            }
            getString(R.string.app_integral_mall) -> {
                if (Utils.isLogin()) {
                    ARouter.getInstance().build("/mall/main").navigation()
                    dismiss()
                } else {
                    ARouter.getInstance().build("/user/login").navigation()
                    dismiss()
                }
            }
            getString(R.string.app_after_sales) -> {
                if (Utils.isLogin()) {
                    ARouter.getInstance().build("/app/order/after").navigation()
                    dismiss()
                } else {
                    ARouter.getInstance().build("/user/login").navigation()
                    dismiss()
                }
            }
            getString(R.string.app_the_law) -> {

            }
            // The confirmation popup is shown and the drawer is dismissed right after, while the
            // confirmation stays on screen. On confirm, the CALL_PHONE runtime permission is
            // requested and the dialer opens only when it is granted; a denial does nothing.
            getString(R.string.app_customer_service) -> {
                //客服
                XPopup.Builder(context).hasShadowBg(true)
                        .asCustom(ConfirmTipsView(context)
                                .setContentColor(ContextCompat.getColor(context, R.color.color_main))
                                .setContent("你要拨打客服电话吗？")
                                .setListener(object : OnConfirmListener {
                                    override fun onConfirm() {
                                        //检测拨打电话权限
                                        AndPermission.with(context)
                                                .runtime()
                                                .permission(Manifest.permission.CALL_PHONE)
                                                .onGranted {
                                                    // ACTION_DIAL opens the dialer with the number
                                                    // filled in, and the user still has to place the
                                                    // call.
                                                    val intent = Intent(Intent.ACTION_DIAL)
                                                    val data = Uri.parse("tel:${"4000000000"}")
                                                    intent.data = data
                                                    context.startActivity(intent)
                                                }
                                                .start()
                                    }
                                })).show()
                dismiss()
            }
            getString(R.string.app_enter_user_info) -> {
                //进入用户信息
                if (Utils.isLogin()) {
                    ARouter.getInstance().build("/user/center").navigation()
                    dismiss()
                } else {
                    ARouter.getInstance().build("/user/login").navigation()
                    dismiss()
                }

            }
        }
    }

    // Resolves string resources through the popup's context for the tag comparisons in onClick.
    private fun getString(id: Int): String = context.getString(id)
}
