/*
 * Holds one coupon's data: validity times, threshold, value, state, type and how it was obtained.
 */
package com.wl.recycling.bean

/**
 * The constructor requires every field, since none is nullable or defaulted.
 */
data class CouponBean(
    val beginTime: String,
    val couponDesc: String,
    val couponLimitMoney: Float,	//满多少可用
    val couponMainId: String,
    val couponName: String,
    val couponState: Int,	//优惠券状态
    val couponType: Int,	//优惠券类型
    val couponValue: Float,	//优惠券价值
    val createTime: String,
    val endTime: String,
    val getTypeDesc: String,	//获取方式描述
    val getTypeInt: Int,	//获取方式
    val id: String,

    val useTime: String
)
