/*
 * Shows the signed-in user's profile and drives its edits and account bindings. onCreate registers
 * with EventBus, builds the view model and one shared loading popup, wires the row clicks, and
 * attaches four LiveData observers, in that order. onResume fills the fields from SPUtils and then
 * asks the view model for fresh data, which the getUserInfo observer writes over them. Edit rows
 * open EditActivity, and the avatar row opens a picker whose result is uploaded. Both binding
 * flows end in BindingActivity with the shared wxInfo, alipayOpenId and authCode fields: WeChat
 * through loginWx and a String code arriving in onEvent, Alipay through AuthUtil posting back to
 * the handler.
 */
package com.valrizo.userlib.ui.info

import com.alibaba.android.arouter.facade.annotation.Route
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.valrizo.common.app.Constant
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.ArithUtil
import com.valrizo.common.util.DeviceUtil
import com.valrizo.common.util.SPUtils
import com.valrizo.common.util.ToolbarHelper
import com.valrizo.common.widget.NiceImageView
import com.valrizo.paylib.AuthUtil
import com.valrizo.paylib.bean.AuthResult
import com.valrizo.userlib.R
import com.valrizo.userlib.bean.WxInfo
import com.valrizo.userlib.factory.ViewModelFactory
import com.valrizo.userlib.ui.bind.BindingActivity
import com.valrizo.userlib.ui.info.edit.EditActivity
import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.orhanobut.logger.Logger
import com.wl.recycling.wxapi.WxLogin

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The ARouter path lets other modules open this screen as "/user/info" without a direct class
 * reference.
 */
@Route(path = "/user/info")
class UserInfoActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set in onCreate before initViews runs, because the observers attached in initData read it;
     * touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: UserInfoViewModel
    private lateinit var loadingView: LoadingPopupView

    /**
     * Stays null until a WeChat lookup succeeds, so an Alipay binding started first puts a null
     * "wxInfo" extra.
     */
    private var wxInfo: WxInfo? = null
    /**
     * Passed to AuthUtil.aliAuth and matched against msg.what in the handler, so both places must
     * use this same value.
     */
    private val SDK_AUTH_FLAG = 2
    /**
     * Empty until an Alipay authorization succeeds. Both binding intents send the current values,
     * so a later WeChat binding also carries ids from an earlier Alipay one.
     */
    private var alipayOpenId: String = ""
    private var authCode: String = ""

    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there and
     * may start an activity directly.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                SDK_AUTH_FLAG -> {
                    @Suppress("UNCHECKED_CAST")
                    val authResult = AuthResult(msg.obj as Map<String, String>, true)
                    val resultStatus = authResult.resultStatus
                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.resultCode, "200")) {
                        Logger.d(authResult.alipayOpenId)
                        // Kept in fields rather than locals so the WeChat path can forward them
                        // too.
                        alipayOpenId = authResult.alipayOpenId
                        authCode = authResult.authCode
                        // 获取alipayOpenId，可绑定账号
                        startActivity(
                            Intent(this@UserInfoActivity, BindingActivity::class.java)
                                .putExtra("content", "bind")
                                .putExtra("wxInfo", wxInfo)
                                .putExtra("alipayOpenId", alipayOpenId)
                                .putExtra("authCode", authCode)
                        )
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before any click handler can reach WxLogin.loginWx.
        WxLogin.initWx(this)
        setContentView(R.layout.user_activity_user_info)
        // The check avoids EventBus throwing on a second register of the same subscriber.
        // Registering needs the @Subscribe method onEvent below.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        // Scoped to this activity and built by ViewModelFactory, so it outlives configuration
        // changes.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(UserInfoViewModel::class.java)
        // One popup shared by both binding flows: onClick and onEvent show it, and the wxUserInfo
        // and aliAuthInfo observers dismiss it.
        loadingView = XPopup.Builder(this).asLoading()
        // initViews ends by calling initData, so the observers are attached once, in onCreate.
        initViews()
    }

    private fun initViews() {
        setSupportActionBar(findViewById<Toolbar>(R.id.id_toolbar))
        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayHomeAsUpEnabled(true)
        }
        // Adds a centred black title, since the default title is hidden just above.
        ToolbarHelper.addMiddleTitle(this, "个人信息", Color.BLACK, findViewById<Toolbar>(R.id.id_toolbar))
        findViewById<TableRow>(R.id.tr_image).setOnClickListener(this)
        findViewById<TableRow>(R.id.tr_nickname).setOnClickListener(this)
        findViewById<TableRow>(R.id.tr_name).setOnClickListener(this)
        findViewById<TableRow>(R.id.tr_phone).setOnClickListener(this)
        findViewById<TableRow>(R.id.tr_password).setOnClickListener(this)
        findViewById<TableRow>(R.id.tr_weChat).setOnClickListener(this)
        findViewById<TableRow>(R.id.tr_ali).setOnClickListener(this)
        findViewById<TableRow>(R.id.tr_logout).setOnClickListener(this)
        // Runs after the click listeners are set, so data loading and observers come last.
        initData()
    }

    override fun onResume() {
        super.onResume()
        // These fields are read again on every return to the screen; the server reply requested at
        // the end of this method then replaces them.
        findViewById<TextView>(R.id.tv_nickname).text = SPUtils.getInstance().getString("nickName")
        findViewById<TextView>(R.id.tv_name).text = SPUtils.getInstance().getString("realName")
        findViewById<TextView>(R.id.tv_phone).text =
            ArithUtil.hintPhone(SPUtils.getInstance().getString("phoneNumber"))
        var headImage = SPUtils.getInstance().getString("headImage")
        // Only non-empty values are prefixed. A value without "http", such as "a/1.png", becomes
        // Constant.HOST + "a/1.png", while one containing "http" anywhere is used as is.
        if (!headImage.isNullOrEmpty()) {
            if (!headImage.contains("http")) {
                headImage = Constant.HOST + headImage
            }
        }
        // The placeholder and error images are the same drawable, so a null, empty or failed path
        // shows the default avatar. The image is sized to 80dp in pixels.
        Glide.with(this).load(headImage)
            .override(DeviceUtil.dip2px(this, 80f))
            .error(R.drawable.user_ic_center_user_default)
            .placeholder(R.drawable.user_ic_center_user_default)
            .into(findViewById<NiceImageView>(R.id.iv_image))
        viewModel.getUserInfo()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Mirrors the guarded register in onCreate.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    private fun initData() {
        findViewById<TextView>(R.id.tv_nickname).text = SPUtils.getInstance().getString("nickName")
        findViewById<TextView>(R.id.tv_name).text = SPUtils.getInstance().getString("realName")
        findViewById<TextView>(R.id.tv_phone).text =
            ArithUtil.hintPhone(SPUtils.getInstance().getString("phoneNumber"))

        // On success the data holds the uploaded image's path. It is stored through updateUserInfo
        // and then shown, using the same HOST prefix rule as onResume.
        viewModel.uploadResult.observe(this, Observer {
            when (it) {
                is Result.Success -> {
                    viewModel.updateUserInfo(headImage = it.data.toString())
                    var headImage = it.data.toString()
                    if (!headImage.contains("http")) {
                        headImage = Constant.HOST + headImage
                    }
                    Glide.with(this).load(headImage)
                        .override(DeviceUtil.dip2px(this, 80f))
                        .error(R.drawable.user_ic_center_user_default)
                        .placeholder(R.drawable.user_ic_center_user_default)
                        .into(findViewById<NiceImageView>(R.id.iv_image))
                }
                is Result.Failure -> {
                    // Failure shows the message; Error is ignored, so nothing is shown.
                    toast(it.msg)
                }
                is Result.Error -> {
                }
            }
        })

        // Fills every field from the server reply, including the two binding state labels.
        viewModel.getUserInfo.observe(this, Observer {
            when (it) {
                is Result.Success -> {
                    findViewById<TextView>(R.id.tv_nickname).text = it.data.nickName
                    findViewById<TextView>(R.id.tv_name).text = it.data.realName
                    findViewById<TextView>(R.id.tv_phone).text = ArithUtil.hintPhone(it.data.phoneNumber)
                    // Empty or null ids show the unbound label and anything else shows the bound
                    // one, for both Alipay and WeChat.
                    if (TextUtils.isEmpty(it.data.aliUserId)) {
                        findViewById<TextView>(R.id.tv_ali_state).text = "未绑定"
                    } else {
                        findViewById<TextView>(R.id.tv_ali_state).text = "已绑定"
                    }
                    if (TextUtils.isEmpty(it.data.wxOpenId)) {
                        findViewById<TextView>(R.id.tv_wx_state).text = "未绑定"
                    } else {
                        findViewById<TextView>(R.id.tv_wx_state).text = "已绑定"
                    }
                    var headImage = it.data.headImage
                    if (!headImage.contains("http")) {
                        headImage = Constant.HOST + headImage
                    }
                    Glide.with(this).load(headImage)
                        .override(DeviceUtil.dip2px(this, 80f))
                        .error(R.drawable.user_ic_center_user_default)
                        .placeholder(R.drawable.user_ic_center_user_default)
                        .into(findViewById<NiceImageView>(R.id.iv_image))
                }
                is Result.Failure -> {
                    toast(it.msg)
                }
                is Result.Error -> {
                }
            }
        })

        // The popup is dismissed before branching, so it closes on success, failure and error
        // alike.
        viewModel.wxUserInfo.observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    // Saved so a later Alipay success, handled in the handler, forwards the same
                    // WeChat data.
                    wxInfo = it.data
                    startActivity(
                        Intent(this, BindingActivity::class.java)
                            .putExtra("content", "bind")
                            .putExtra("wxInfo", wxInfo)
                            .putExtra("alipayOpenId", alipayOpenId)
                            .putExtra("authCode", authCode)
                    )
                }
                is Result.Failure -> {
                    toast(it.msg)
                }
                is Result.Error -> {
                }
            }
        })

        // On success the data is an auth string for the Alipay SDK; the outcome comes back later
        // through the handler, not through this observer.
        viewModel.aliAuthInfo.observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    initAliAuth(it.data)
                }
                is Result.Failure -> {
                    toast(it.msg)
                }
                is Result.Error -> {
                }
            }
        })
    }

    private fun initAliAuth(authInfo: String) {
        // AuthUtil reports back by posting a Message to handler with what set to SDK_AUTH_FLAG.
        AuthUtil.aliAuth(this, authInfo, SDK_AUTH_FLAG, handler)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow closes the screen but still falls through to super and returns its
        // result.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Single selection with a circular crop and compression; the pick comes back in
            // onActivityResult under CHOOSE_REQUEST.
            R.id.tr_image -> {// 图片了
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .theme(R.style.picture_default_style)
                    .imageSpanCount(4)// 每行显示个数 int
                    .selectionMode(PictureConfig.SINGLE)
                    .previewImage(false)// 是否可预览图片 true or false
                    .isCamera(true)// 是否显示拍照按钮 true or false
                    .isZoomAnim(true) // 图片列表点击 缩放效果 默认true
                    .compress(true)// 是否压缩 true or false
                    .synOrAsy(true)//同步true或异步false 压缩 默认同步
                    .glideOverride(160, 160)// int glide 加载宽高，越小图片列表越流畅，但会影响列表图片浏览的清晰度
                    .freeStyleCropEnabled(true)// 裁剪框是否可拖拽 true or false
                    .hideBottomControls(false)// 是否显示uCrop工具栏，默认不显示 true or false
                    .circleDimmedLayer(true)// 是否圆形裁剪 true or false
                    .showCropFrame(false)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false   true or false
                    .showCropGrid(false)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false    true or false
                    .minimumCompressSize(100)// 小于多少kb的图片不压缩
                    .forResult(PictureConfig.CHOOSE_REQUEST)
            }
            // The edit rows differ only in the "content" extra they send to EditActivity.
            R.id.tr_nickname -> {// 昵称
                startActivity(
                    Intent(this, EditActivity::class.java)
                        .putExtra("content", "nickname")
                )
            }
            R.id.tr_phone -> {// 手机号
                startActivity(
                    Intent(this, EditActivity::class.java)
                        .putExtra("content", "resetPhone")
                )
            }
            R.id.tr_name -> {// 真实姓名
                startActivity(
                    Intent(this, EditActivity::class.java)
                        .putExtra("content", "name")
                )
            }
            R.id.tr_password -> {// 密码
                startActivity(
                    Intent(this, EditActivity::class.java)
                        .putExtra("content", "editPassword")
                )
            }
            // Confirming only shows a toast and closes this screen; this branch makes no view
            // model call.
            R.id.tr_logout -> {// 注销
                XPopup.Builder(this)
                    .asConfirm("提示", "该过程不可逆，您确认执行该操作？"
                    ) {
                        toast("您的提交的请求，我们已受理！请耐心等待！")
                        finish()
                    }
                    .show()
            }
            R.id.tr_weChat -> {// 微信
                // No popup is shown here; it appears once a code arrives in onEvent.
                WxLogin.loginWx()
            }
            R.id.tr_ali -> {// 支付宝
                // Shown before the request; the aliAuthInfo observer dismisses it on every result
                // type.
                loadingView.show()
                viewModel.loadAliAuthInfo()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed pick returns another result code and is ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    // 图片选择
                    val selectList = PictureSelector.obtainMultipleResult(data)
                    // 例如 LocalMedia 里面返回三种path
                    // 1.media.getPath() 为原图path
                    // 2.media.getCutPath()为裁剪后path，需判断media.isCut()是否为true
                    // 3.media.getCompressPath() 为压缩后path，需判断media.isCompressed()是否为true
                    selectList.forEach { media ->
                        viewModel.uploadPic(media.compressPath)
                        // The compressed file is shown at once from disk, before the upload result
                        // reloads it through Glide. compressPath is used because compress(true)
                        // was set.
                        findViewById<NiceImageView>(R.id.iv_image).setImageBitmap(BitmapFactory.decodeFile(media.compressPath))
                    }
                }
            }
        }
    }

    /**
     * MAIN thread mode lets it show the popup. Any String posted to the default bus arrives here
     * and is sent to getWxUserInfo as a code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(code: String) {
        loadingView.show()
        viewModel.getWxUserInfo(code)
    }

}
