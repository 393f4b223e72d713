/*
 * Binds cart entries on the order-confirmation screen to detail rows showing the SKU image, name,
 * point price and quantity, with no click handling.
 */
package com.wl.mall.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.wl.mall.R
import com.wl.mall.bean.CartBean

//订单确认列表adapter
class OrderConfirmAdapter : BaseQuickAdapter<CartBean, BaseViewHolder>(R.layout.mall_recycler_item_good_detail) {
    override fun convert(helper: BaseViewHolder, item: CartBean) {
        val imageView = helper.getView<ImageView>(R.id.iv_image)
        Glide.with(mContext).load(item.skuImages).into(imageView)
        // The quantity is prefixed with x, so a buyCount of 2 shows as x2.
        helper.setText(R.id.tv_text, item.spuName)
                .setText(R.id.tv_price, "${item.skuPoint}积分")
                .setText(R.id.tv_num, "x${item.buyCount}")

    }
}
