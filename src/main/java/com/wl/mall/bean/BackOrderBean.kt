/*
 * Holds one return record for a points order, covering address, sender, review and shipping fields
 * plus the items being returned.
 */
package com.wl.mall.bean

/**
 * As a data class it gets value equality and copy; skuInfoList reuses the OrderInfo.SkuInfo item
 * type.
 */
data class BackOrderBean(
    val addrDetail: String,
    val addrDistCode: String,
    val addrDistName: String,
    val addrName: String,
    val addrPhone: String,
    val backCompleteTime: String,
    val backImagesList: List<String>,
    val backNumber: String,
    val backReason: String,
    val backState: Int,
    val checkReason: String,
    val checkResult: Int,
    val checkTime: String,
    val createTime: String,
    val id: String,
    val pointTotal: Int,
    val pointTradeId: String,
    val pointTradeNumber: String,
    val productCount: Int,
    val senderExpressCode: String,
    val senderExpressName: String,
    val senderName: String,
    val senderPhone: String,
    val senderTime: String,
    val skuInfoList: List<OrderInfo.SkuInfo>
)
