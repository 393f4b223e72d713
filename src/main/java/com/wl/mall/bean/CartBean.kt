/*
 * Holds one cart entry; as a data class, its equals, hashCode and copy use every constructor
 * property.
 */
package com.wl.mall.bean

/**
 * Only buyCount and checked are mutable, and they default to 1 and false.
 */
data class CartBean(
    var buyCount: Int = 1,
    val categoryId: String,
    val categoryName: String,
    val id: String,
    val isCanBuyNow: Boolean,
    val isDelete: Boolean,
    val skuCode: String,
    val skuDesc: String,
    val skuId: String,
    val skuImages: String,
    val skuPoint: Int,
    val skuTitle: String,
    val spuCode: String,
    val spuId: String,
    val spuName: String,
    val status: Int,
    val stock: Int,
    var checked: Boolean = false
)
