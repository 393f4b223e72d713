/*
 * Builds the user-center screen: a RecyclerView with a profile header and a fixed list of menu
 * entries, each routed to another screen. The header is filled first from values cached in
 * SPUtils, then again from the view model when loadUserInfo, called in onResume, delivers a Result
 * to the observer. Header taps go through onClick, and list taps go through a listener that
 * dispatches on the entry's text. Almost every action first checks Utils.isLogin and sends a
 * signed-out user to the "/user/login" route. The logout entry is kept in step with login state:
 * it is added at creation or on a later resume.
 */
package com.valrizo.userlib.ui.center

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.valrizo.common.app.Constant
import com.valrizo.common.base.BaseFragment
import com.valrizo.common.bean.Result
import com.valrizo.common.cache.ACache
import com.valrizo.common.util.SPUtils
import com.valrizo.common.util.Utils
import com.valrizo.common.widget.NiceImageView
import com.valrizo.userlib.R
import com.valrizo.userlib.bean.UserCenterItem
import com.valrizo.userlib.bean.UserInfo
import com.valrizo.userlib.factory.ViewModelFactory
import com.valrizo.userlib.ui.about.AboutActivity
import com.valrizo.userlib.ui.address.AddressActivity
import com.valrizo.userlib.ui.center.adapter.UserCenterAdapter
import com.valrizo.userlib.ui.center.widget.ConfirmTipsView
import com.valrizo.userlib.ui.face.FaceActivity
import com.valrizo.userlib.ui.info.UserInfoActivity
import com.valrizo.userlib.ui.integral.IntegralRecordActivity
import com.valrizo.userlib.ui.violation.ViolationListActivity
import com.baidu.techain.ac.Callback
import com.baidu.techain.ac.TH
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.orhanobut.logger.Logger
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission

/**
 * Implements View.OnClickListener so the header's text views and avatar can all share the single
 * onClick dispatcher.
 */
class UserCenterFragment : BaseFragment(), View.OnClickListener {

    companion object {
        /**
         * Takes no arguments, so it puts nothing in the fragment's arguments Bundle.
         */
        fun newInstance(): UserCenterFragment {
            return UserCenterFragment()
        }
    }

    /**
     * Created in onCreateView before initRecyclerView, which registers the userInfo observer and
     * so needs it already set.
     */
    private lateinit var viewModel:UserCenterViewModel
    private lateinit var recyclerView: RecyclerView
    /**
     * Nullable so that every later access goes through ?. and becomes a no-op if the adapter has
     * not been built.
     */
    private var adapter: UserCenterAdapter? = null
    /**
     * Icon table for the menu rows, indexed 0 to 7. Index 7 is used only for the logout entry,
     * here and in onResume.
     */
    private val resIds = arrayOf(
        R.drawable.user_ic_center_item_1,
        R.drawable.user_ic_center_item_2,
        R.drawable.user_ic_center_item_3,
        R.drawable.user_ic_center_item_4,
        R.drawable.user_ic_center_item_5,
        R.drawable.user_ic_center_item_6,
        R.drawable.user_ic_center_item_7,
        R.drawable.user_ic_center_item_8
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The whole fragment view is a RecyclerView built in code, with no layout file. It throws
        // if the fragment has no context yet.
        recyclerView = RecyclerView(this.context ?: throw NullPointerException())
        // Scoping the view model to this fragment keeps the same instance, and its userInfo,
        // across view re-creation.
        viewModel = ViewModelProviders.of(this,ViewModelFactory()).get(UserCenterViewModel::class.java)
        initRecyclerView()
        return recyclerView
    }

    private fun initRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The divider uses a drawable instead of the default line, so each row is separated by
        // that shape's spacing.
        val divider =
            DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL)
        divider.setDrawable(
            ContextCompat.getDrawable(context ?: throw NullPointerException(), R.drawable.lib_shape_line_divider_transparent_1) ?: throw NullPointerException()
        )
        recyclerView.addItemDecoration(divider)
        adapter = UserCenterAdapter()
        recyclerView.adapter = adapter
        // Rows appear in the order added. The click listener matches rows by these exact label
        // strings, so renaming one here without changing its branch in initAdapterClick stops it
        // from responding.
        adapter?.addData(UserCenterItem(resIds[0], "我的礼券"))
        adapter?.addData(UserCenterItem(resIds[1], "积分商城"))

        // Anonymous entry of item type 0, used as a group separator. The click listener acts only
        // on type 1, so tapping it does nothing.
        adapter?.addData(object : MultiItemEntity {
            override fun getItemType(): Int {
                return 0
            }

        })

        adapter?.addData(UserCenterItem(resIds[2], "个人信息"))
        adapter?.addData(UserCenterItem(resIds[2], "人脸认证"))
        adapter?.addData(UserCenterItem(resIds[2], "违规记录"))
        adapter?.addData(UserCenterItem(resIds[3], "地址管理"))
        adapter?.addData(UserCenterItem(resIds[4], "发票申请"))

        adapter?.addData(object : MultiItemEntity {
            override fun getItemType(): Int {
                return 0
            }

        })

        adapter?.addData(UserCenterItem(resIds[5], "联系客服"))
        adapter?.addData(UserCenterItem(resIds[6], "关于我们"))

        // At creation the logout row is added only for a logged-in user. onResume adds it later if
        // the user logs in afterwards.
        if (Utils.isLogin()) {
            adapter?.addData(UserCenterItem(resIds[7], "注销登录"))
        }

        // The header must be attached before initData runs, because initData and
        // initHeaderViewData find it as child 0 of headerLayout and return early if it is absent.
        adapter?.addHeaderView(initHeaderView())
        initAdapterClick()
        // The observer is tied to the fragment's lifecycle, so updates arrive only while the
        // fragment is started. Only a Success result refreshes the header.
        viewModel.userInfo.observe(this, Observer<Result<UserInfo?>?> {
            if (it is Result.Success) {
                initHeaderViewData(it.data!!)
            } else if (it is Result.Failure) {
            }
        })

        // Runs after the header exists, so click listeners and cached values are bound straight
        // away instead of waiting for the network.
        initData()
    }

    private fun initData() {
        // Fills the header from values cached in SPUtils, so something shows before loadUserInfo
        // delivers fresh data.
        val headerView = adapter?.headerLayout?.getChildAt(0) ?: return

        // The navigation icon is either shown or hidden by initHeaderView, but this listener is
        // always set and finishes the hosting activity.
        headerView.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            this@UserCenterFragment.activity?.finish()
        }

        // All five order shortcuts, the points label and the avatar share the fragment as
        // listener, and onClick tells them apart by view id.
        headerView.findViewById<TextView>(R.id.tv_01).setOnClickListener(this)
        headerView.findViewById<TextView>(R.id.tv_02).setOnClickListener(this)
        headerView.findViewById<TextView>(R.id.tv_03).setOnClickListener(this)
        headerView.findViewById<TextView>(R.id.tv_04).setOnClickListener(this)
        headerView.findViewById<TextView>(R.id.tv_05).setOnClickListener(this)
        headerView.findViewById<TextView>(R.id.tv_integral).setOnClickListener(this)
        headerView.findViewById<NiceImageView>(R.id.iv_image).setOnClickListener(this)

        headerView.findViewById<TextView>(R.id.tv_name).text = SPUtils.getInstance().getString("nickName", "")
        val pointValue = SPUtils.getInstance().getString("pointValue", "")
        headerView.findViewById<TextView>(R.id.tv_integral).text = "积分：$pointValue"

        var headImage = SPUtils.getInstance().getString("headImage", "")
        // A relative path gets the host prefixed; for example "/img/a.png" becomes Constant.HOST +
        // "/img/a.png". A value containing "http" is used unchanged, and an empty value is passed
        // to Glide, which shows the error drawable.
        if (!headImage.isNullOrEmpty() && !headImage.contains("http")) {
            headImage = "${Constant.HOST}$headImage"
        }
        Glide.with(this)
            .load(headImage)
            .error(R.drawable.user_ic_center_user_default)
            .placeholder(R.drawable.user_ic_center_user_default)
            .into(headerView.findViewById(R.id.iv_image))
    }

    /**
     * Called from the userInfo observer with fresh server data. It overwrites what initData drew
     * from the cache.
     */
    private fun initHeaderViewData(info:UserInfo) {
        val headerView = adapter?.headerLayout?.getChildAt(0) ?: return
        // Restores visibility, because a logged-out onResume sets the name and points to
        // INVISIBLE.
        headerView.findViewById<TextView>(R.id.tv_integral).visibility = View.VISIBLE
        headerView.findViewById<TextView>(R.id.tv_name).visibility = View.VISIBLE
        headerView.findViewById<TextView>(R.id.tv_name).text = info.nickName
        headerView.findViewById<TextView>(R.id.tv_integral).text = "积分：${info.pointValue}"
        var headImage = info.headImage
        // Same host-prefix rule as in initData, applied to the server's headImage.
        if (!headImage.isNullOrEmpty() && !headImage.contains("http")) {
            headImage = "${Constant.HOST}${info.headImage}"
        }
        Glide.with(this)
            .load(headImage)
            .error(R.drawable.user_ic_center_user_default)
            .placeholder(R.drawable.user_ic_center_user_default)
            .into(headerView.findViewById(R.id.iv_image))
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so data changed elsewhere, such as in
        // UserInfoActivity, is reloaded. The result reaches the header through the observer, not
        // through this method.
        if (Utils.isLogin()) {
            viewModel.loadUserInfo()
            var hasLogout = false
            // Scans the current rows for the logout label so that repeated resumes do not append a
            // second logout row.
            adapter?.data?.forEach {
                if (it is UserCenterItem) {
                    if (it.text == "注销登录") {
                        hasLogout = true
                    }
                }
            }
            if (!hasLogout) {
                // addData appends at the end, after "关于我们", which is the same position the row
                // gets at creation.
                adapter?.addData(UserCenterItem(resIds[7], "注销登录"))
            }
        } else {
            // For a signed-out user, the header is reset to the default avatar and the name and
            // points are hidden, not removed. INVISIBLE keeps their layout space.
            val headerView = adapter?.headerLayout?.getChildAt(0) ?: return
            Glide.with(this)
                .load(R.drawable.user_ic_center_user_default)
                .error(R.drawable.user_ic_center_user_default)
                .placeholder(R.drawable.user_ic_center_user_default)
                .into(headerView.findViewById(R.id.iv_image))
            headerView.findViewById<TextView>(R.id.tv_integral).visibility = View.INVISIBLE
            headerView.findViewById<TextView>(R.id.tv_name).visibility = View.INVISIBLE
            // Re-binds the avatar listener. onClick then sends the signed-out user to login.
            headerView.findViewById<NiceImageView>(R.id.iv_image).setOnClickListener(this)
        }
    }

    private fun initHeaderView(): View {
        // Inflated with no parent, so the root's layout params are not applied at inflate time.
        // The adapter adds the view to its header layout.
        val view = layoutInflater.inflate(R.layout.user_view_header_center, null)
        // Hides the back arrow when the context's class simple name contains "MainActivity2", and
        // shows it otherwise. It throws if the fragment has no context.
        if ((context?.javaClass?.simpleName ?: throw NullPointerException()).contains("MainActivity2")) {
            view.findViewById<Toolbar>(R.id.toolbar).navigationIcon = null
        } else {
            view.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.user_ic_center_back_white)
        }

        return view
    }

    override fun onClick(v: View) {
        // One login check covers every header view, so none of the branches below need their own
        // check.
        if (!Utils.isLogin()) {
            ARouter.getInstance().build("/user/login").withFlags(Intent.FLAG_ACTIVITY_NEW_TASK).navigation()
            return
        }
        when(v.id) {
            R.id.iv_image -> {
                val intent = Intent(context ?: throw NullPointerException(), UserInfoActivity::class.java)
                startActivity(intent)
            }
            R.id.tv_01 -> {
                // The four order shortcuts open the same route and differ only in the currentPage
                // extra, 1 to 4, for tv_01 to tv_04.
                ARouter.getInstance().build("/app/order/mine").withInt("currentPage", 1).navigation()
            }
            R.id.tv_02 -> {
                ARouter.getInstance().build("/app/order/mine").withInt("currentPage", 2).navigation()
            }
            R.id.tv_03 -> {
                ARouter.getInstance().build("/app/order/mine").withInt("currentPage", 3).navigation()
            }
            R.id.tv_04 -> {
                ARouter.getInstance().build("/app/order/mine").withInt("currentPage", 4).navigation()
            }
            R.id.tv_05 -> {
                ARouter.getInstance().build("/app/order/after").navigation()
            }
            R.id.tv_integral -> {
                val intent = Intent(context ?: throw NullPointerException(), IntegralRecordActivity::class.java)
                startActivity(intent)
            }
        }
    }

    private fun initAdapterClick() {
        // position counts only adapter data, not the header, so getItem returns the tapped menu
        // entry.
        adapter?.setOnItemClickListener { _, _, position ->
            val multiItemEntity = adapter?.getItem(position)
            // Only type 1 entries are handled, so the cast below does not fail for the type 0
            // separators.
            if (multiItemEntity?.itemType == 1) {
                val item = multiItemEntity as UserCenterItem
                Logger.d(item.text)
                // Dispatches on the label. A label with no branch, or an unknown one, is logged
                // and ignored.
                when (item.text) {
                    "我的礼券" -> {
                        if (Utils.isLogin()) {
                            ARouter.getInstance().build("/app/coupons").navigation()
                        } else {
                            ARouter.getInstance().build("/user/login").withFlags(Intent.FLAG_ACTIVITY_NEW_TASK).navigation()
                        }
                    }
                    "违规记录" -> {
                        if (Utils.isLogin()) {
                            val intent = Intent(context ?: throw NullPointerException(), ViolationListActivity::class.java)
                            startActivity(intent)
                        } else {
                            ARouter.getInstance().build("/user/login").withFlags(Intent.FLAG_ACTIVITY_NEW_TASK).navigation()
                        }
                    }
                    "注销登录" -> {
                        // Logout asks for confirmation first. Nothing is cleared if the dialog is
                        // dismissed.
                        XPopup.Builder(context ?: throw NullPointerException())
                            .hasShadowBg(true)
                            .asCustom(ConfirmTipsView(context ?: throw NullPointerException())
                                .setListener(object :OnConfirmListener {
                                    override fun onConfirm() {
                                        // Clears the ACache stored under the app cache directory
                                        // before routing to login.
                                        ACache.get(context?.cacheDir ?: throw NullPointerException()).clear()
                                        // deactivate push through the reflective TH call
                                        TH.tinvoke(100019, "setPushActive", object : Callback() {
                                            override fun onEnd(vararg args: Any?): Any? {
                                                println("setPushActive onEnd:" + args[0])
                                                return null
                                            }

                                            override fun onError(vararg args: Any?): Any? {
                                                println("setPushActive onError:" + args[0])
                                                return null
                                            }
                                        }, Array<Class<*>>(1) { Boolean::class.java }, false)
                                        // NEW_TASK with CLEAR_TASK removes the existing task's
                                        // activities, so Back cannot return to a logged-in screen.
                                        ARouter.getInstance().build("/user/login").withFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK).navigation()
                                    }
                                })).show()
                    }
                    "个人信息" -> {
                        if (Utils.isLogin()) {
                            val intent = Intent(context ?: throw NullPointerException(), UserInfoActivity::class.java)
                            startActivity(intent)
                        } else {
                            ARouter.getInstance().build("/user/login").withFlags(Intent.FLAG_ACTIVITY_NEW_TASK).navigation()
                        }
                    }
                    "地址管理" -> {
                        if (Utils.isLogin()) {
                            val intent = Intent(context ?: throw NullPointerException(), AddressActivity::class.java)
                            startActivity(intent)
                        } else {
                            ARouter.getInstance().build("/user/login").withFlags(Intent.FLAG_ACTIVITY_NEW_TASK).navigation()
                        }
                    }
                    "发票申请" -> {
                        if (Utils.isLogin()) {
                            ARouter.getInstance().build("/app/invoice").navigation()
                        } else {
                            ARouter.getInstance().build("/user/login").withFlags(Intent.FLAG_ACTIVITY_NEW_TASK).navigation()
                        }
                    }
                    "联系客服" -> {
                        // Unlike most entries, contacting support needs no login and first shows a
                        // confirm dialog with text in the main color.
                        XPopup.Builder(context ?: throw NullPointerException())
                            .hasShadowBg(true)
                            .asCustom(ConfirmTipsView(context ?: throw NullPointerException()).setContentColor(ContextCompat.getColor(context ?: throw NullPointerException(), R.color.color_main)).setContent("你要拨打客服电话吗？").setListener(object :OnConfirmListener {
                                override fun onConfirm() {
                                    // CALL_PHONE is requested at runtime. The dialer opens only in
                                    // onGranted, and a denial does nothing because no onDenied
                                    // action is set.
                                    AndPermission.with(this@UserCenterFragment)
                                        .runtime()
                                        .permission(Manifest.permission.CALL_PHONE)
                                        .onGranted(
                                            Action<List<String>> { permissions ->
                                                // 拨打电话
                                                val intent = Intent(Intent.ACTION_DIAL)
                                                // ACTION_DIAL only fills the dialer with the number,
                                                // and the user still has to place the call.
                                                intent.data = Uri.parse("tel:" + "12345678901")
                                                startActivity(intent)
                                            }
                                        ).start()
                                }
                            })).show()
                    }
                    "关于我们" -> {
                        // "关于我们" opens without a login check.
                        val intent = Intent(context ?: throw NullPointerException(), AboutActivity::class.java)
                        startActivity(intent)
                    }
                    "人脸认证" -> {
                        if (Utils.isLogin()) {
                            val intent = Intent(context ?: throw NullPointerException(), FaceActivity::class.java)
                            startActivity(intent)
                        } else {
                            ARouter.getInstance().build("/user/login").withFlags(Intent.FLAG_ACTIVITY_NEW_TASK).navigation()
                        }
                    }
                    "积分商城" -> {
                        if (Utils.isLogin()) {
                            ARouter.getInstance().build("/mall/main").navigation()
                        } else {
                            ARouter.getInstance().build("/user/login").withFlags(Intent.FLAG_ACTIVITY_NEW_TASK).navigation()
                        }
                    }
                }
            }
        }
    }

}
