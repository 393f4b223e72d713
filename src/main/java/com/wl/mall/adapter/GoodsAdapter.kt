/*
 * Binds goods to grid cells. Each cell's image is sized from the screen width before Glide loads
 * the main image, and the cell shows the item name and its point price.
 */
package com.wl.mall.adapter

import android.widget.ImageView
import com.valrizo.common.util.DeviceUtil
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.wl.mall.R
import com.wl.mall.bean.GoodsBean

/**
 * 商品列表Adapter
 */
class GoodsAdapter : BaseQuickAdapter<GoodsBean, BaseViewHolder>(R.layout.mall_recycler_item_goods) {
    override fun convert(helper: BaseViewHolder, item: GoodsBean) {
        var imageView = helper.getView<ImageView>(R.id.iv_image)
        var screenWidth = DeviceUtil.getScreenWidth(mContext)
        var spacingPx = DeviceUtil.dip2px(mContext, 48f)
        // Takes the screen width minus 48dp of spacing and splits it over two columns, e.g. 1080px
        // at 3x density gives (1080 - 144) / 2 = 468px.
        var imageWidth = (screenWidth - spacingPx) / 2
        imageView.layoutParams.width = imageWidth
        // The height is the width plus a fifth, using integer division, so a 468px width gives 468
        // + 93 = 561px.
        imageView.layoutParams.height = imageWidth + imageWidth / 5
        Glide.with(mContext).load(item.mainImage).into(imageView)
        helper.setText(R.id.tv_name, item.itemName)
                .setText(R.id.tv_point, "${item.point}积分")
    }
}
