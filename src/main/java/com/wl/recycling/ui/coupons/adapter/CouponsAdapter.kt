/*
 * Binds one CouponBean to a coupon list row. It fills in the name, the description, a validity
 * line made from the start and end times, the value and a state label. The times are shortened
 * before binding.
 */
package com.wl.recycling.ui.coupons.adapter

import android.text.TextUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.wl.recycling.R
import com.wl.recycling.bean.CouponBean

class CouponsAdapter: BaseQuickAdapter<CouponBean, BaseViewHolder>(R.layout.app_recycler_item_coupon, null) {
    override fun convert(helper: BaseViewHolder, item: CouponBean) {
        var startTime = item.beginTime
        var endTime = item.endTime

        // An empty start time leaves both times as they are.
        if (!TextUtils.isEmpty(startTime)) {
            // Only start times longer than 9 characters are cut, and both times keep their first
            // 10, the date part.
            if (startTime.length > 9) {
                startTime = startTime.substring(0, 10)
                endTime = endTime.substring(0, 10)
            }
        }

        helper.setText(R.id.tv_title, item.couponName)
                .setText(R.id.tv_desc, item.couponDesc)
                .setText(R.id.tv_date, "使用期限：" + startTime + "至" + endTime)
                .setText(R.id.tv_num, item.couponValue.toString())

        // Codes 1, 2 and 3 match the couponState values the data source sends. Any other code
        // shows an empty label.
        val state = when(item.couponState) {
            1 -> "未使用"
            2 -> "已使用"
            3 -> "已过期"
            else -> ""
        }
        helper.setText(R.id.tv_state, state)
    }
}
