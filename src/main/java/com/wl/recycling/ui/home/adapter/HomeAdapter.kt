package com.wl.recycling.ui.home.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.wl.mall.bean.GoodsBean
import com.wl.recycling.R

class HomeAdapter : BaseQuickAdapter<GoodsBean, BaseViewHolder>(R.layout.app_recycler_item_home){

    override fun convert(helper: BaseViewHolder, item: GoodsBean) {
        item.run {
            // The ImageView id comes from com.valrizo.common.R, not this module's R, so the item
            // layout must use that shared id.
            Glide.with(mContext).load(
                mainImage)
                .into(helper.getView<ImageView>(com.valrizo.common.R.id.iv_image))
            helper.setText(R.id.tv_title, itemName)
                .setText(R.id.tv_price, "${point}积分")
        }
    }
}
