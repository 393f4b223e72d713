/*
 * Lists the SKU lines of a point after-sale request on its detail screen, using the shared detail
 * row layout for name, point price, quantity and image, with no click handling.
 */
package com.wl.mall.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.wl.mall.R
import com.wl.mall.bean.OrderInfo

//积分充值售后申请详情adapter
class PointChargeBackAdapter : BaseQuickAdapter<OrderInfo.SkuInfo, BaseViewHolder>(R.layout.mall_recycler_item_good_detail) {
    override fun convert(helper: BaseViewHolder, item: OrderInfo.SkuInfo) {
        // A SKU with skuPoint 30 and buyCount 2 shows 30积分 and x2.
        helper.setText(R.id.tv_text, item.spuName)
                .setText(R.id.tv_price, "${item.skuPoint}积分")
                .setText(R.id.tv_num, "x${item.buyCount}")
        Glide.with(mContext).load(item.skuImages).into(helper.getView<ImageView>(R.id.iv_image))
    }
}
