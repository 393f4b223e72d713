/*
 * Holds one order's data as an immutable record: the placing account, the pickup address with
 * coordinates, the assigned rider and their rating, the trade number and state, lifecycle times
 * kept as strings, and a nested weighing price rule.
 */
package com.wl.recycling.bean

/**
 * Every property is a non-null val, so equality, hashCode and copy cover all of them; ImageList
 * and RecoveryInfoList are List<Any>, so callers must check element types themselves.
 */
data class PushInfoOrder(
    val AccountHeadImage: String,
    val AccountId: String,
    val AccountNickname: String,
    val AddrCityName: String,
    val AddrContactName: String,
    val AddrDetailArea: String,
    val AddrDistCode: String,
    val AddrDistName: String,
    val AddrLatitude: Double,
    val AddrLongitude: Double,
    val AddrPhoneNumber: String,
    val AddrProvName: String,
    val AddressId: String,
    val ArriveTime: String,
    val CalculateTime: String,
    val CancleTime: String,
    val CommentTime: String,
    val ComplainTime: String,
    val CreateTime: String,
    val FreeCouponId: String,
    val Id: String,
    val ImageList: List<Any>,
    val InvoiceRecordId: String,
    val PayThirdNumber: String,
    val PayTime: String,
    val ReceiptTime: String,
    val RecoveryInfoList: List<Any>,
    val RecoveryTime: String,
    val RiderCommentAvg: Double,
    val RiderHeadImage: String,
    val RiderId: String,
    val RiderName: String,
    val RiderPhoneNumber: String,
    val RiderTradeTotalCount: Int,
    val TradeNumber: String,
    val TradeStateInt: Int,
    val TradeStateName: String,
    val UpdateTime: String,
    val WeighPriceRuleDto: WeighPriceRuleDto
)
