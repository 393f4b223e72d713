/*
 * Holds one order record with its delivery address, express shipping and cancellation fields, plus
 * the SKU lines it contains.
 */
package com.wl.mall.bean

/**
 * Every field is a non-null String or Int, so any missing value must be supplied before
 * construction; equals and copy cover all fields, including the nested skuInfoList.
 */
data class OrderInfo(
    val addrDetail: String,
    val addrDistCode: String,
    val addrDistName: String,
    val addrName: String,
    val addrPhone: String,
    val backCreateTime: String,
    val backTradeId: String,
    val buyerMsg: String,
    val cancelReason: String,
    val cancelTime: String,
    val createTime: String,
    val expressCompanyName: String,
    val expressId: String,
    val expressNumber: String,
    val expressTime: String,
    val id: String,
    val payTotalPoint: Int,
    val productCount: Int,
    val productName: String,
    val skuInfoList: List<SkuInfo>,
    val tradeNumber: String,
    val tradeState: Int
) {
    /**
     * One SKU line of the order, keeping buyCount and backCount as separate per-line Ints beside
     * its own skuPoint.
     */
    data class SkuInfo(
        val backCount: Int,
        val buyCount: Int,
        val categoryName: String,
        val detailId: String,
        val skuCode: String,
        val skuDesc: String,
        val skuId: String,
        val skuImages: String,
        val skuPoint: Int,
        val skuTitle: String,
        val spuCode: String,
        val spuId: String,
        val spuName: String
    )
}
