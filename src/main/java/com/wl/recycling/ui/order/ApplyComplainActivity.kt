/*
 * Lets the user file a complaint against one order, named by the orderId intent extra, with a
 * required title, optional content and an optional single image. Tapping the image opens the
 * PictureSelector gallery, and onActivityResult shows the chosen file and uploads it through the
 * view model. The uploadResult observer then stores the returned value in imageUrl. Submitting
 * sends orderId, title, content and the current imageUrl through applyComplain, and that observer
 * closes the screen on success. One LoadingPopupView is shared by both requests, so a submit tap
 * is ignored while either request is pending.
 */
package com.wl.recycling.ui.order

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.ToolbarHelper
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.wl.recycling.R
import com.wl.recycling.factory.ViewModelFactory
import androidx.lifecycle.ViewModelProviders

/** 申述/申诉 */
class ApplyComplainActivity : BaseActivity() {

    /**
     * Assigned in onCreate only after orderId passes its check, so it stays unset on the
     * early-exit path.
     */
    private lateinit var viewModel: OrderViewModel
    private var orderId: String = ""
    /**
     * Holds the text of the last successful upload result. It stays empty when no image was
     * uploaded and is sent as it is with the complaint.
     */
    private var imageUrl: String = ""
    private lateinit var loadingView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, so the single emptiness check below covers both
        // cases.
        orderId = intent.getStringExtra("orderId") ?: ""
        if (TextUtils.isEmpty(orderId)) {
            toast("数据异常！请您重试！")
            finish()
            // Returning here skips the layout, viewModel and listener setup, so nothing may rely
            // on them once this branch is taken.
            return
        }
        setContentView(R.layout.activity_apply_complain)
        viewModel =
            ViewModelProviders.of(this, ViewModelFactory()).get(OrderViewModel::class.java)
        initViews()
    }

    private fun initViews() {
        // One popup serves both the image upload and the submit, and its dismissed state doubles
        // as the busy flag checked on submit.
        loadingView = XPopup.Builder(this).asLoading()

        val toolbar: Toolbar = findViewById(R.id.id_toolbar)
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        ToolbarHelper.addMiddleTitle(this, "申诉", Color.BLACK, toolbar)
        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            val title = findViewById<EditText>(R.id.et_title).text.toString()
            val content = findViewById<EditText>(R.id.et_content).text.toString()
            when {
                // Only the title is required; empty content is sent as an empty string.
                TextUtils.isEmpty(title) -> {
                    findViewById<EditText>(R.id.et_title).error = "申述原因不能为空"
                    findViewById<EditText>(R.id.et_title).requestFocus()
                }
                else -> {
                    // While an upload or an earlier submit still shows the popup, the tap is
                    // dropped rather than queued. For example, tapping submit right after picking
                    // an image does nothing until the upload observer dismisses the popup.
                    if (loadingView.isDismiss) {
                        loadingView.show()
                        viewModel.applyComplain(orderId, title, content, imageUrl)
                    }
                }
            }
        }
        // The request code here must match the check in onActivityResult, or the picked image is
        // never uploaded.
        findViewById<ImageView>(R.id.iv_image).setOnClickListener {
            PictureSelector.create(this@ApplyComplainActivity)
                .openGallery(PictureMimeType.ofImage())
                .theme(R.style.picture_default_style)
                .imageSpanCount(4)// 每行显示个数 int
                .selectionMode(PictureConfig.SINGLE)// 多选 or 单选 PictureConfig.MULTIPLE or PictureConfig.SINGLE
                .previewImage(false)// 是否可预览图片 true or false
                .isCamera(true)// 是否显示拍照按钮 true or false
                .isZoomAnim(true) // 图片列表点击 缩放效果
                .compress(true)// 是否压缩 true or false
                .synOrAsy(true) // 同步true或异步false 压缩
                .glideOverride(160, 160) // int glide 加载宽高，越小图片列表越流畅，但会影响列表图片浏览的清晰度
                .freeStyleCropEnabled(true)// 裁剪框是否可拖拽 true or false
                .hideBottomControls(false)// 是否显示uCrop工具栏 true or false
                .circleDimmedLayer(false)// 是否圆形裁剪 true or false
                .showCropFrame(false)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false   true or false
                .showCropGrid(false)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false    true or false
                .minimumCompressSize(100)// 小于多少kb的图片不压缩
                .forResult(PictureConfig.CHOOSE_REQUEST)
        }
        // Observers are registered during onCreate, before any click can start a request, so no
        // result is missed.
        initData()
    }

    private fun initData() {
        viewModel.uploadResult.observe(this, Observer<Result<Any>> {
            // Dismissing first closes the popup whether the upload succeeded or failed.
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    // The response data is stored through toString, so whatever type the server
                    // returns becomes the text sent as complainImages.
                    imageUrl = it.data.toString()
                }
                is Result.Failure -> {
                    toast(it.msg)
                }
            }
        })
        viewModel.applyComplain.observe(this, Observer<Result<Any>> {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    toast("申诉成功")
                    // The screen closes only on success, so after a failure the entered text stays
                    // on screen for a retry.
                    finish()
                }
                is Result.Failure -> {
                    toast(it.msg)
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of other requests, or a cancelled picker, fall through untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            val selectList = PictureSelector.obtainMultipleResult(data)
            // Selection mode is single, so the list normally holds one item; each item would start
            // its own upload and replace the preview.
            for (media in selectList) {
                // A cropped image uses its crop path; otherwise the compressed file path is used.
                if (media.isCut) {
                    loadingView.show()
                    viewModel.uploadPic(media.cutPath)
                    // The preview is decoded from the same local file that is uploaded, so it
                    // appears before the upload finishes.
                    findViewById<ImageView>(R.id.iv_image).setImageBitmap(
                        BitmapFactory.decodeFile(
                            media.cutPath
                        )
                    )
                } else {
                    loadingView.show()
                    viewModel.uploadPic(media.compressPath)
                    findViewById<ImageView>(R.id.iv_image).setImageBitmap(
                        BitmapFactory.decodeFile(
                            media.compressPath
                        )
                    )
                }
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow, enabled in initViews, closes the screen.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
