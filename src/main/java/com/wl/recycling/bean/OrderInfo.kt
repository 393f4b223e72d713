/*
 * Recycling order with its state, timestamps, pickup address and coordinates, rider summary,
 * weight-based prices, totals before and after the free coupon, the points given, the recycled
 * items and any complaints. isSelect is the only var, so a screen can toggle invoice selection in
 * place. As a constructor property it takes part in equals and hashCode. complainRecordList is
 * nullable, unlike recoveryInfoList, so readers must null-check it.
 */
package com.wl.recycling.bean

/**
 * 回收订单。Every field has a default, so Gson fills what the server leaves out; texts default to "".
 */
data class OrderInfo(
    val id: String = "",
    val tradeNumber: String = "",
    val tradeStateInt: Int = 0,            //订单状态
    val tradeStateName: String = "",
    val createTime: String = "",
    val receiptTime: String = "",          //接单时间
    val arriveTime: String = "",           //抵达时间
    val payTime: String = "",
    val complainTime: String = "",
    val payType: Int = -1,                 //0支付宝 1微信
    val addrContactName: String = "",
    val addrPhoneNumber: String = "",
    val addrCityName: String = "",
    val addrDistName: String = "",
    val addrDetailArea: String = "",
    val addrLatitude: Double = 0.0,
    val addrLongitude: Double = 0.0,
    val riderId: String = "",
    val riderName: String = "",
    val riderHeadImage: String = "",
    val riderTradeTotalCount: Int = 0,
    val riderCommentAvg: Float = 0f,
    val firstWeighPrice: Float = 0f,       //首重价格
    val continueWeighPrice: Float = 0f,    //续重价格
    val oldTotalPrice: Float = 0f,
    val totalPrice: Float = 0f,
    val freeCouponId: String = "",
    val freeCouponPrice: Float = 0f,
    val totalGivePoint: Int = 0,           //赠送积分
    val recoveryInfoList: List<RecoveryInfo> = emptyList(),
    val complainRecordList: List<ComplainRecord>? = null,
    var isSelect: Boolean = false          //开票时是否选中
) {
    /**
     * One recycled item: its name, the points it earns, and its unit and count.
     */
    data class RecoveryInfo(
        val recoveryName: String = "",
        val recoveryPoint: Int = 0,
        val recoveryUnit: String = "",
        val recoveryCount: Int = 0
    )

    /**
     * One complaint made on the order, with a title and a body.
     */
    data class ComplainRecord(
        val complainTitle: String = "",
        val complainContent: String = ""
    )
}
