/*
 * Binds cart entries to rows that show the image, name, point price, a checkbox set from
 * item.checked and the bare buyCount.
 */
package com.wl.mall.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.wl.mall.R
import com.wl.mall.bean.CartBean

/**
 * 购物车列表adapter
 */
class ShoppingCarAdapter : BaseQuickAdapter<CartBean, BaseViewHolder>(R.layout.mall_recycler_item_shopping_cart) {
    override fun convert(helper: BaseViewHolder, item: CartBean) {
        Glide.with(mContext).load(item.skuImages).into(helper.getView<ImageView>(R.id.iv_image))
        helper.setText(R.id.tv_text, item.spuName)
                .setText(R.id.tv_price, "${item.skuPoint}积分")
                .setChecked(R.id.checkbox, item.checked)
                .setText(R.id.tv_num, "${item.buyCount}")
        // The decrement, increment and checkbox views are registered as child click targets, so
        // whoever owns this adapter handles quantity and selection changes through its child-click
        // listener. This adapter changes no CartBean itself.
        helper.addOnClickListener(R.id.tv_cut)
        helper.addOnClickListener(R.id.tv_add)
        helper.addOnClickListener(R.id.checkbox)
    }
}
