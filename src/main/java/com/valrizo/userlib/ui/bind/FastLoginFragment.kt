/*
 * Handles quick login three ways: by phone number and SMS code, through WeChat, and through
 * Alipay. Clicks and input call the view model, and observers on its LiveData react to each
 * result. A WeChat auth code arrives as an EventBus string and leads to a WeChat user-info
 * request, then to third-party login with type 0. Alipay goes from auth info to the Alipay SDK,
 * which replies through the handler, then to third-party login with type 1. A third-party login
 * with no token opens BindingActivity with the shared wxInfo, authCode and alipayOpenId fields;
 * any login with a token saves it and opens the main screen.
 */
package com.valrizo.userlib.ui.bind

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.alibaba.android.arouter.launcher.ARouter
import com.valrizo.common.base.BaseFragment
import com.valrizo.common.bean.Result
import com.valrizo.common.cache.ACache
import com.valrizo.common.util.SPUtils
import com.valrizo.paylib.AuthUtil
import com.valrizo.paylib.bean.AuthResult
import com.valrizo.userlib.R
import com.valrizo.userlib.bean.LoginThird
import com.valrizo.userlib.bean.UserInfo
import com.valrizo.userlib.bean.WxInfo
import com.valrizo.userlib.factory.ViewModelFactory
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.orhanobut.logger.Logger
import com.wl.recycling.wxapi.WxLogin
import kotlinx.android.synthetic.main.user_fragment_fast_login.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 描述  快捷登录界面
 */

class FastLoginFragment : BaseFragment(), View.OnClickListener {


    private lateinit var viewModel: FastLoginViewModel
    /**
     * Built in initViews; every click handler and observer that shows or dismisses it relies on
     * that having run first.
     */
    private lateinit var loadingView:  LoadingPopupView
    /**
     * Set by the wxUserInfo observer just before third-party login, so the loginByThird observer
     * can pass it on to BindingActivity.
     */
    private var wxInfo: WxInfo? = null
    /**
     * Used as the message `what` handed to AuthUtil and matched again in handleMessage.
     */
    private val SDK_AUTH_FLAG = 2
    /**
     * Written only after a successful Alipay authorization; on the WeChat path it keeps its empty
     * default or a value left from an earlier Alipay attempt.
     */
    private var alipayOpenId = ""
    private var authCode =""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The check keeps a second registration from throwing when the view is recreated for the
        // same fragment; onDestroyView undoes it, and registration is what lets onEvent receive
        // WeChat codes.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(FastLoginViewModel::class.java)
        return inflater.inflate(R.layout.user_fragment_fast_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()

    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    private fun initViews() {
        loadingView =  XPopup.Builder(context).asLoading()
        tv_acc_pwd.setOnClickListener(this)
        login.setOnClickListener(this)
        btn_code.setOnClickListener(this)
        // Every edit re-runs phone validation, whose outcome comes back through loginState.
        et_phone.afterTextChanged { viewModel.isPhoneValid(et_phone.text.toString()) }

        iv_icon1.setOnClickListener {
            WxLogin.loginWx()
        }

        iv_icon2.setOnClickListener {
           loadingView.show()
            viewModel.loadAliAuthInfo()
        }
        initData()
    }

    private fun initData() {
        // The login button stays disabled while the phone state is invalid, and the phone field
        // shows the mapped error string.
        viewModel.loginState.observe(viewLifecycleOwner, {
            login.isEnabled = it.isDataValid
            if (!it.isDataValid) {
                et_phone.error = it.usernameError?.let { error -> getString(error) }
                et_phone.requestFocus()
            }

        })

        // While not valid, the button is disabled and shows `s` as its text; once valid, it is
        // enabled again with the get-code label.
        viewModel.codeState.observe(viewLifecycleOwner,{
            btn_code.isEnabled =  it.isValid
            btn_code.text = it.s.toString()
            if(it.isValid){
               btn_code.text = getString(R.string.user_get_code)
            }
        })
        viewModel.codeResult.observe(viewLifecycleOwner,{
           if(it is Result.Success){
               toast("获取验证码成功")
           }else if(it is Result.Failure){
               toast(it.msg)
           }
        })

        // A successful login saves the token in ACache and the profile in SPUtils. It then asks
        // the host, cast to BindingActivity, to set a password if none exists, or otherwise opens
        // /app/main in a cleared task.
        viewModel.loginResult.observe(viewLifecycleOwner,Observer<Result<UserInfo>>{
            loadingView.dismiss()
            if(it is Result.Success){
                ACache.get(context!!.cacheDir).put("token", it.data.token)
                SPUtils.getInstance().put("phoneNumber", it.data.phoneNumber)
                SPUtils.getInstance().put("headImage", it.data.headImage)
                SPUtils.getInstance().put("nickName", it.data.nickName)
                if (!it.data.hadPassword) (activity as BindingActivity).setPassword()
                else ARouter.getInstance().build("/app/main").withFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK).navigation()
            }else if(it is Result.Failure){
                toast(it.msg)
            }
        })

        viewModel.loginByThird.observe(viewLifecycleOwner,{
            loadingView.dismiss()
            if(it is Result.Success){
                Logger.d(it.data)
                val loginThird = Gson().fromJson(it.data, LoginThird::class.java)
                // An empty token means no phone number is bound yet, so the user is sent to the
                // binding flow instead of being logged in.
                if(TextUtils.isEmpty(loginThird.token)){
                    //未绑定手机号
                    val intent = Intent(context,BindingActivity::class.java)
                    intent.putExtra("content","bind")
                    intent.putExtra("wxInfo" ,wxInfo)
                    intent.putExtra("authCode" ,authCode)
                    intent.putExtra("alipayOpenId", alipayOpenId)
                    startActivity(intent)
                }else{
                    // Saves the same token and profile fields as phone login does, opens main in a
                    // cleared task, and finishes the host activity.
                    ACache.get(context!!.cacheDir).put("token", loginThird.token)
                    SPUtils.getInstance().put("phoneNumber", loginThird.accountInfo.phoneNumber)
                    SPUtils.getInstance().put("headImage", loginThird.accountInfo.headImage)
                    SPUtils.getInstance().put("nickName", loginThird.accountInfo.nickName)
                    ARouter.getInstance().build("/app/main").withFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK).navigation()
                    activity?.finish()
                }

            }else if(it is Result.Failure){
                toast(it.msg)
            }
        })


        viewModel.aliAuthInfo.observe(viewLifecycleOwner, Observer {
            loadingView.dismiss()
            if (it is Result.Success) {
                initAliAuth(it.data)
            } else if (it is Result.Failure) {
                toast(it.msg)
            }
        })

        viewModel.wxUserInfo.observe(viewLifecycleOwner,{
            loadingView.dismiss()
            if (it is Result.Success) {
                wxInfo = it.data
                // Type 0 marks a WeChat unionId; the Alipay path passes type 1 with the openId.
                viewModel.loginByThird(it.data.unionId, 0)

            } else if (it is Result.Failure) {
                loadingView.dismiss()
                toast(it.msg)
            }else{
                loadingView.dismiss()
            }
        })

    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment. Results that are not the authorized pair leave the spinner hidden, because the
     * aliAuthInfo observer already dismissed it.
     */
    @SuppressLint("HandlerLeak")
    private val handler =
        object: Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)

                when(msg.what){
                    SDK_AUTH_FLAG->{
                        // The SDK result map is wrapped so its status, result code, openId and
                        // auth code can be read.
                        val authResult = AuthResult((msg.obj as Map<String,String?>), true)
                        val resultStatus =authResult.resultStatus
                        // 判断resultStatus 为“9000”且result_code
                        // 为“200”则代表授权成功，具体状态码代表含义可参考授权接口文档
                        if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(
                                authResult.resultCode,
                                "200"
                            )
                        ) {
                            Logger.d(authResult.alipayOpenId)
                            // Both values are stored before the request so the loginByThird
                            // observer can forward them if a binding is needed.
                            alipayOpenId = authResult.alipayOpenId
                            authCode = authResult.authCode
                            loadingView.show()
                            viewModel.loginByThird(authResult.alipayOpenId, 1)

                        }
                    }
                }
            }
        }

    private fun initAliAuth(authInfo:String){
        // Throws if the fragment is no longer attached; the SDK reply comes back to the handler
        // with SDK_AUTH_FLAG.
        AuthUtil.aliAuth(activity!!,authInfo, SDK_AUTH_FLAG ,handler)
    }

    override fun onClick(v: View) {
       when(v.id){
           R.id.tv_acc_pwd -> {
              activity?.finish()
           }
           R.id.login->{
               val code = et_code.text.toString()
               // An empty code stops here before the spinner is shown, so there is nothing to
               // dismiss.
               if(code.isEmpty()){
                   toast("验证码不能为空")
                   return
               }
               loadingView.show()
               viewModel.login(et_phone.text.toString(),code)
           }
           R.id.btn_code ->{
               val phone = et_phone.text.toString()
               // An empty phone number blocks the request; any other text is sent to getSmsCode,
               // whether or not it passed validation.
               if(phone.isEmpty()){
                   toast("获取验证码，手机号不能为空")
                   return
               }
               viewModel.getSmsCode(phone)
           }
       }
    }


    /**
     * Adapts TextWatcher to a lambda; only afterTextChanged forwards the text.
     */
    private fun EditText.afterTextChanged(onChanged: (String) -> Unit) {
        addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                onChanged(editable.toString())
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // ignored
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // ignored
            }
        })
    }

    /**
     * Gets every String posted on the default EventBus and treats it as a WeChat auth code, on the
     * main thread with priority 1.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    fun onEvent(code: String) {
        loadingView.show()
        viewModel.getWxUserInfo(code)
    }


}
