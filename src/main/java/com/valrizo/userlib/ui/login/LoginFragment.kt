/*
 * Drives a login screen that signs in by username and password or through WeChat or Alipay,
 * sending every request through LoginViewModel and reacting to its LiveData results. For password
 * login, text watchers feed loginDataChange, whose LoginState enables the button and sets field
 * errors; the button or the IME done action then calls login. For WeChat, a String code posted on
 * EventBus reaches onEvent, fetches wxUserInfo, and its unionId goes to loginByThird with 0. For
 * Alipay, the aliAuthInfo string is passed to AuthUtil.aliAuth, and the result comes back through
 * handler, which calls loginByThird with 1. loginByThird either opens BindingActivity when no
 * token is returned or stores the session the same way password login does.
 */
package com.valrizo.userlib.ui.login

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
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
import com.valrizo.userlib.bean.LoginState
import com.valrizo.userlib.bean.LoginThird
import com.valrizo.userlib.bean.UserInfo
import com.valrizo.userlib.bean.WxInfo
import com.valrizo.userlib.factory.ViewModelFactory
import com.valrizo.userlib.ui.bind.BindingActivity
import com.valrizo.userlib.ui.register.AgreementView
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.orhanobut.logger.Logger
import com.wl.recycling.wxapi.WxLogin

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LoginFragment : BaseFragment() {


    private lateinit var loginViewModel: LoginViewModel


    /**
     * Message `what` code given to AuthUtil.aliAuth; handler only processes messages carrying this
     * value.
     */
    private val SDK_AUTH_FLAG = 2

    /**
     * Assigned in onViewCreated, after init has attached the listeners; every show() in a listener
     * or in onEvent relies on this assignment having already happened.
     */
    private lateinit var loadingView: LoadingPopupView

    //微信信息
    private var wxInfo: WxInfo? = null

    //阿里支付宝授权信息
    private var alipayOpenId = ""

    private var authCode = ""

    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                SDK_AUTH_FLAG -> {
                    val authResult = AuthResult(msg.obj as Map<String, String>, true)
                    val resultStatus = authResult.getResultStatus()
                    // resultStatus 为“9000”且result_code 为“200”时代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(
                            authResult.getResultCode(),
                            "200"
                        )
                    ) {
                        Logger.d(authResult.getAlipayOpenId())

                        // Stored before the request so the bind screen can receive them if
                        // loginByThird returns no token.
                        alipayOpenId = authResult.getAlipayOpenId()

                        authCode = authResult.getAuthCode()
                        loadingView.show()
                        // The second argument 1 marks this as an Alipay login; the WeChat path
                        // passes 0 for the same call.
                        loginViewModel?.loginByThird(authResult.getAlipayOpenId(),1)

                    }
                }
                else -> {
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // onCreateView runs again each time the view is recreated, and EventBus throws if the same
        // subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }

        // The provider is scoped to this fragment, so the same ViewModel and its LiveData survive
        // view recreation.
        loginViewModel = ViewModelProviders.of(this, ViewModelFactory())
                .get(LoginViewModel::class.java)
        return inflater.inflate(R.layout.user_fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init must run here rather than in onCreateView because it uses requireView().
        init()

        loadingView = XPopup.Builder(context)
                .asLoading()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with the registration in onCreateView, so a recreated view can register again.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }
    }

    private fun init() {
        // Both watchers send both fields on every change so the ViewModel always validates the
        // pair together.
        requireView().findViewById<EditText>(R.id.username).afterTextChanged {
            loginViewModel!!.loginDataChange(requireView().findViewById<EditText>(R.id.username).text.toString(),
                    requireView().findViewById<EditText>(R.id.password).text.toString())
        }

        requireView().findViewById<EditText>(R.id.password).apply {
            afterTextChanged {
                loginViewModel!!.loginDataChange(requireView().findViewById<EditText>(R.id.username).text.toString(),
                        requireView().findViewById<EditText>(R.id.password).text.toString())
            }

            // Returning false leaves the default IME handling in place. This path starts login
            // without showing loadingView.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginViewModel!!.login(requireView().findViewById<EditText>(R.id.username).text.toString(),
                            requireView().findViewById<EditText>(R.id.password).text.toString())
                }
                false
            }
        }

        requireView().findViewById<Button>(R.id.login).setOnClickListener {
            loadingView.show()
            loginViewModel!!.login(requireView().findViewById<EditText>(R.id.username).text.toString(),
                    requireView().findViewById<EditText>(R.id.password).text.toString())
        }

        //微信登录
        requireView().findViewById<ImageView>(R.id.iv_icon1).setOnClickListener {
            // The WeChat result comes back as a String code delivered over EventBus to onEvent.
            WxLogin.loginWx()
        }

        //支付宝登录
        requireView().findViewById<ImageView>(R.id.iv_icon2).setOnClickListener {
            // Dismissed by the aliAuthInfo observer whether the request succeeds or fails.
            loadingView.show()
            loginViewModel?.loadAliAuthInfo()
        }

        //忘记密码
        requireView().findViewById<TextView>(R.id.forget).setOnClickListener {
            // The "fast" content extra distinguishes this entry from the "bind" extra used by
            // third-party login.
            var intent = Intent(context!!, BindingActivity::class.java)
            intent.putExtra("content","fast")
            startActivity(intent)
        }

        val consentText = SpannableStringBuilder()
        consentText.append("\u70b9\u51fb\u767b\u5f55\u5373\u4ee3\u8868\u540c\u610f\u573e\u751f\u6d3b")
        // end is the length of the first part, so both spans cover only the second appended text.
        // With N characters first, the nine-character second part spans [N, N+9).
        val end = consentText.length
        consentText.append("用户协议与隐私政策")
        consentText.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.colorAccent)), end,
                consentText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        consentText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                //用户协议隐私政策
                showDiaLog()
            }
        }, end, consentText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val loginAgreement = requireView().findViewById<TextView>(R.id.tv_agreement)
        loginAgreement.text = consentText
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
        loginAgreement.movementMethod = LinkMovementMethod.getInstance()

        initData()

    }

    private fun showDiaLog() {
        XPopup.Builder(getContext()).asCustom(AgreementView(context!!)).show()
    }

    /**
     * 登录
     */
    private fun initData() {
        // Observers use viewLifecycleOwner so they are removed when the view is destroyed and
        // re-added by the next init.
        loginViewModel!!.loginState.observe(viewLifecycleOwner,
                Observer<LoginState> { loginState ->
                    when {
                        loginState == null -> return@Observer
                    }
                    // Errors are only set when non-null here; this observer never clears an error
                    // that was set earlier.
                    requireView().findViewById<Button>(R.id.login).isEnabled = loginState!!.isDataValid
                    if (loginState.usernameError != null) {
                        requireView().findViewById<EditText>(R.id.username).error = getString(loginState.usernameError!!)
                    }
                    if (loginState.passwordError != null) {
                        requireView().findViewById<EditText>(R.id.password).error = getString(loginState.passwordError!!)
                    }
                })

        loginViewModel!!.loginResult?.observe(viewLifecycleOwner,
                Observer<Result<UserInfo>> {
                    // Dismissed before the branch so every result, including Error, hides the
                    // loading popup.
                    loadingView.dismiss()
                    when(it){
                        is Result.Success -> {
                            // The token goes to ACache under the cache directory and the profile
                            // fields go to SPUtils; the third-party branch writes the same keys.
                            ACache.get(context!!.cacheDir).put("token",it.data.token)
                            SPUtils.getInstance().put("phoneNumber",it.data.phoneNumber)
                            SPUtils.getInstance().put("headImage",it.data.headImage)
                            SPUtils.getInstance().put("nickName",it.data.nickName)
                            var activityManager:ActivityManager = context!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager;
                            // The top task decides where to go. With more than one activity,
                            // finishing returns to the previous screen; otherwise /app/main is
                            // opened first so the task is not left empty.
                            val runningTasks = activityManager.getRunningTasks(1)
                            if (runningTasks.get(0).numActivities > 1)
                            {
                                activity?.finish()
                            } else{
                                ARouter.getInstance().build("/app/main").navigation();
                                activity?.finish()
                            }

                        }
                        is Result.Failure -> {
                            toast(it?.msg!!)
                        }
                        is Result.Error -> {
                        }
                    }
                })

        loginViewModel!!.loginByThird?.observe(viewLifecycleOwner,
            Observer<Result<String>> {
                // On success, data is a JSON string that Gson parses into LoginThird.
                loadingView.dismiss()
                when(it){
                    is Result.Success -> {
                        Logger.d(it?.data)
                        var gson = Gson()
                        val loginThird = gson.fromJson(it.data, LoginThird::class.java)
                        // TextUtils.isEmpty treats both null and "" as no token, which means the
                        // account must be bound or registered first.
                        if (TextUtils.isEmpty(loginThird.token)){
                            //需要绑定或注册
                            var intent = Intent(getContext(), BindingActivity::class.java)
                            intent.putExtra("content","bind")
                            intent.putExtra("wxInfo",wxInfo)
                            intent.putExtra("authCode",authCode)
                            intent.putExtra("alipayOpenId",alipayOpenId)
                            startActivity(intent)
                        }else{
                            ACache.get(context!!.cacheDir).put("token",loginThird.token)
                            SPUtils.getInstance().put("phoneNumber",loginThird.accountInfo.phoneNumber)
                            SPUtils.getInstance().put("headImage",loginThird.accountInfo.headImage)
                            SPUtils.getInstance().put("nickName",loginThird.accountInfo.nickName)
                            var activityManager:ActivityManager = context!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager;
                            val runningTasks = activityManager.getRunningTasks(1)
                            if (runningTasks.get(0).numActivities > 1)
                            {
                                activity?.finish()
                            } else{
                                ARouter.getInstance().build("/app/main").navigation();
                                activity?.finish()
                            }
                        }
                    }
                    is Result.Failure -> {
                        toast(it?.msg!!)
                    }
                }
            })



        // On success, the authorization string starts the Alipay SDK flow, which continues in
        // handler.
        loginViewModel!!.aliAuthInfo.observe(viewLifecycleOwner, Observer<Result<String>> {
            loadingView.dismiss()
            when(it){
                is Result.Success -> {
                    initAliAuth(it?.data!!)
                }
                is Result.Failure -> {
                    toast(it?.msg!!)
                }
            }
        })

        // Unlike the other observers, this one dismisses loading in each branch, including the
        // else case.
        loginViewModel!!.wxUserInfo.observe(viewLifecycleOwner, Observer<Result<WxInfo>> {
            when(it){
                is Result.Success -> {
                    loadingView.dismiss()
                    wxInfo = it?.data
                    // unionId identifies the WeChat user for loginByThird, with 0 marking the
                    // WeChat route.
                    loginViewModel!!.loginByThird(it?.data!!.unionId,0)
                }
                is Result.Failure -> {
                    loadingView.dismiss()
                    toast(it?.msg!!)
                }
                else -> {
                    loadingView.dismiss()
                }
            }
        })
    }

    private fun initAliAuth(authInfo: String) {
        // activity!! throws if the fragment is detached. The handler only reacts when the result
        // message carries SDK_AUTH_FLAG.
        AuthUtil.aliAuth(activity!!,authInfo,SDK_AUTH_FLAG,handler)
    }

    /**
     * Extension function to simplify setting an afterTextChanged action to EditText components.
     */
    private fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
        // Only afterTextChanged forwards text; a null Editable reaches the lambda as the string
        // "null" through Kotlin's nullable toString.
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                afterTextChanged.invoke(editable.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }


    /**
     * MAIN mode delivers the event on the UI thread, so loadingView can be touched directly. Any
     * String posted to the default EventBus while registered is treated as a WeChat code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(code: String) {
        loadingView.show()
        loginViewModel?.getWxUserInfo(code)
    }

}
