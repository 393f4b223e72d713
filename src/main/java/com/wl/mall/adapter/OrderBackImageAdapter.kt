/*
 * Shows the image tiles of an after-sale request, where each ImageBean is either the camera
 * placeholder or a picture to display.
 */
package com.wl.mall.adapter

import android.text.TextUtils
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.wl.mall.R
import com.wl.mall.bean.ImageBean

class OrderBackImageAdapter : BaseQuickAdapter<ImageBean, BaseViewHolder>(R.layout.mall_recycler_item_add_image) {
    override fun convert(helper: BaseViewHolder, item: ImageBean) {
        val imageView = helper.getView<ImageView>(R.id.iv_image)
        // Type 0 draws the camera icon. Type 1 loads the local imagePath and falls back to
        // imageUrl when the path is null or empty. Any other type leaves the view unchanged.
        when(item.imgaeType) {
            0 -> {
                imageView.setImageResource(R.drawable.mall_ic_camera)
            }
            1 -> {
                if (!TextUtils.isEmpty(item.imagePath)) {
                    Glide.with(mContext).load(item.imagePath).into(imageView)
                } else {
                    Glide.with(mContext).load(item.imageUrl).into(imageView)
                }
            }
        }
    }
}
