/*
 * Binds a mixed list of title, image and video entries into RecyclerView rows, picking a layout
 * per entry from its item type. convert switches on that same type. Titles get their text set.
 * Images are sized to a square, loaded with Glide, and open a full-screen preview of every image
 * entry when tapped. Videos get a first-frame thumbnail built on an IO thread and open an external
 * player when tapped.
 */
package com.valrizo.userlib.ui.violation.adapter

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.widget.ImageView

import com.valrizo.common.util.DeviceUtil
import com.valrizo.common.util.ThreadUtils
import com.valrizo.userlib.R
import com.valrizo.userlib.bean.ErrorPutImage
import com.valrizo.userlib.bean.ErrorPutTitle
import com.valrizo.userlib.bean.ErrorPutVideo
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.util.MultiTypeDelegate
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia

class ViolationAdapter : BaseQuickAdapter<MultiItemEntity, BaseViewHolder>(null) {

    init {
        // The delegate maps each entity to a layout by its itemType, so the ids registered below
        // must match the branches in convert.
        multiTypeDelegate = object : MultiTypeDelegate<MultiItemEntity>() {
            override fun getItemType(t: MultiItemEntity): Int {
                return t.itemType
            }
        }
        // 0 = title, 1 = image, 2 = video
        multiTypeDelegate.registerItemType(0, R.layout.user_item_recycler_violation_detail_title)
        multiTypeDelegate.registerItemType(1, R.layout.user_item_recycler_violation_detail_image)
        multiTypeDelegate.registerItemType(2, R.layout.user_item_recycler_violation_detail_video)
    }

    /**
     * Recomputed on every image bind and holds the last square edge length, in pixels.
     */
    private var size = 0

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        when(item.itemType) {
            0 -> {
                item as ErrorPutTitle
                helper.setText(R.id.tv_title, item.title)
            }
            1 -> {
                item as ErrorPutImage
                // Two squares share the width left after 16 dp of spacing; for example, a 1080 px
                // screen with dip2px giving 48 px yields (1080 - 48) / 2 = 516 px.
                size = (DeviceUtil.getScreenWidth(mContext) - DeviceUtil.dip2px(mContext, 16F)) / 2
                val imageView = helper.getView<ImageView>(R.id.iv_image)
                imageView.layoutParams.height = size
                imageView.layoutParams.width = size
                Glide
                    .with(mContext)
                    .load(item.imageUrl)
                    .error(R.drawable.ic_launcher)
                    .placeholder(R.drawable.ic_launcher)
                    .into(imageView)

                val localMediaList = arrayListOf<LocalMedia>()
                var pos = 0
                // Rebuilds the preview list from all image entries in list order on each bind; pos
                // becomes the index of the entry whose URL matches this item, and with duplicate
                // URLs the last match wins.
                data.filterIndexed { _, multiItemEntity -> multiItemEntity.itemType == 1 }
                    .forEach {
                        val localMedia = LocalMedia()
                        localMedia.path = (it  as ErrorPutImage).imageUrl
                        localMediaList.add(localMedia)
                        if (it.imageUrl == item.imageUrl) {
                            pos = localMediaList.indexOf(localMedia)
                        }
                    }
                // The cast requires the adapter's context to be an Activity.
                imageView.setOnClickListener {
                    PictureSelector.create(mContext as Activity)
                        .themeStyle(R.style.picture_default_style)
                        .openExternalPreview(pos, localMediaList)
                }
            }
            2 -> {
                item as ErrorPutVideo

                val mmr = MediaMetadataRetriever()
                // The frame is extracted on an IO thread, and onSuccess then sets the bitmap on
                // this holder.
                ThreadUtils.executeByIo(object : ThreadUtils.SimpleTask<Bitmap>() {
                    override fun doInBackground(): Bitmap {
                        try {
                            mmr.setDataSource(Uri.parse(item.videoUrl).toString(), emptyMap())
                            return mmr.getFrameAtTime();
                        } finally {
                            mmr.release()
                        }
                    }

                    override fun onSuccess(result: Bitmap?) {
                        helper.setImageBitmap(R.id.iv_image, result)
                    }

                })

                // The thumbnail and the play icon both launch the same external video preview.
                helper.getView<View>(R.id.iv_image).setOnClickListener {
                    PictureSelector.create(mContext as Activity)
                        .externalPictureVideo(item.videoUrl)

                }
                helper.getView<View>(R.id.iv_play).setOnClickListener {
                    PictureSelector.create(mContext as Activity)
                        .externalPictureVideo(item.videoUrl)

                }
            }
        }
    }

    private fun downloadFile(s: String) {
        if (s.contains("http")) {

        }
    }

    private fun downloadFile() {}
}
