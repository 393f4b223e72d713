/*
 * Holds one product listing; equality and copy cover all seven read-only properties.
 */
package com.wl.mall.bean

data class GoodsBean(
    val classId: String,
    val id: String,
    val images: String,
    val itemName: String,
    val mainImage: String,
    val point: Int,
    val stock: Int
)
