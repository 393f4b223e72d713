/*
 * Immutable data classes hold one goods record: an item, its list of SKUs and its spec
 * definitions, with generated equals, hashCode and copy.
 */
package com.wl.mall.bean

data class GoodsDetail(
    val item: Item,
    val skus: List<Sku>,
    val specs: List<Spec>
) {
    data class Item(
        val classId: String,
        val createTime: String,
        val description: String,
        val id: String,
        val images: String,
        val isDelete: Boolean,
        val itemName: String,
        val mainImage: String,
        val minPoint: Int,
        val minPrice: Int,
        val modifyTime: String,
        val point: Int,
        val price:Int,
        val spuCode: String,
        val status: Int,
        val stock: Int
    )

    /**
     * Each Sku has its own price, point and stock, and refers to an Item through itemId; its specs
     * is one String.
     */
    data class Sku(
        val createTime: String,
        val id: String,
        val isDelete: Boolean,
        val isSpu: Boolean,
        val itemId: String,
        val modifyTime: String,
        val point: Int,
        val price: Int,
        val skuCode: String,
        val skuName: String,
        val specs: String,
        val stock: Int
    )

    /**
     * Pairs a spec name with its list of values.
     */
    data class Spec(
        val name: String,
        val vals: List<String>
    )
}
