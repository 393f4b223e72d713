/*
 * Links a WeChat or Alipay authorization to a phone account. onCreate reads the authorization data
 * from the host activity's intent, and onViewCreated checks that data and may fetch Alipay user
 * info. initViews then wires the listeners and LiveData observers. A phone and SMS-code login
 * through FastLoginViewModel saves the token and profile, then passes the held WeChat or Alipay
 * info to viewModel.binding. If binding succeeds, the returned token is stored and the app
 * navigates to /app/main.
 */
package com.valrizo.userlib.ui.bind

import android.content.Intent
import android.os.Bundle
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
import com.valrizo.userlib.R
import com.valrizo.userlib.bean.AliInfo
import com.valrizo.userlib.bean.WxInfo
import com.valrizo.userlib.factory.ViewModelFactory
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import kotlinx.android.synthetic.main.user_fragment_binding.*

internal class BindingFragment : BaseFragment(), View.OnClickListener {

    // Created in onCreateView, so it exists before onViewCreated registers observers on it.
    private lateinit var viewModel: FastLoginViewModel

    // Taken from the "wxInfo" extra, or replaced by a successful wxUserInfo result; passed to
    // binding as it is, possibly null.
    private var wxInfo: WxInfo? = null

    // Set only by a successful aliUserInfo result, so it stays null if that fetch fails or never
    // runs.
    private var aliInfo: AliInfo? = null

    // Both default to "" when the extra is missing; only when both are non-empty is the Alipay
    // user info fetched.
    private var alipayOpenId = ""
    private var authCode = ""

    // Built in initViews, which runs before the show() call in onViewCreated; touching it earlier
    // would throw.
    private lateinit var loadingView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.intent?.extras?.apply {
            wxInfo = getParcelable("wxInfo")
            alipayOpenId = getString("alipayOpenId", "")
            authCode = getString("authCode", "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(FastLoginViewModel::class.java)
        return inflater.inflate(R.layout.user_fragment_binding, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without any authorization the activity is asked to finish, but this method does not
        // return, so the setup below still runs.
        if (wxInfo == null && TextUtils.isEmpty(alipayOpenId)) {
            toast("您的授权信息异常！请您重试！")
            activity?.finish()
        }
        initViews()
        if (!TextUtils.isEmpty(alipayOpenId) && !TextUtils.isEmpty(authCode)) {
            loadingView.show()
            viewModel.getAliUserInfo(authCode)
        }
    }

    private fun initViews() {
        loadingView = XPopup.Builder(context!!).asLoading()
        // Every edit revalidates the phone number, and the result comes back through loginState.
        et_phone.afterTextChanged {
            viewModel.isPhoneValid(et_phone.text.toString())
        }
        btn_conform.setOnClickListener(this)
        btn_code.setOnClickListener(this)

        initData()
    }

    private fun initData() {
        // Both buttons follow the same validity flag; usernameError is a string resource id and is
        // shown only while the data is invalid.
        viewModel.loginState.observe(viewLifecycleOwner, Observer {
            btn_conform.isEnabled = it.isDataValid
            btn_code.isEnabled = it.isDataValid
            if (!it.isDataValid && it.usernameError != null) {
                et_phone.error = getString(it.usernameError!!)
                et_phone.requestFocus()
            }
        })

        // While invalid, the code button shows the value of it.s; once valid, its normal label
        // replaces that text.
        viewModel.codeState.observe(viewLifecycleOwner, Observer {
            btn_code.isEnabled = it.isValid
            btn_code.text = it.s.toString()
            if (it.isValid) {
                btn_code.text = getString(R.string.user_get_code)
            }
        })

        viewModel.codeResult.observe(viewLifecycleOwner, Observer {
            when (it) {
                is Result.Success -> {
                    toast("获取验证码成功")
                }
                is Result.Failure -> {
                    toast(it.msg)
                    // A failed code request also stops the view model's timer.
                    viewModel.stopTimer()
                }
            }
        })

        viewModel.loginResult.observe(viewLifecycleOwner, Observer {
            when (it) {
                is Result.Success -> {
                    // The token goes to ACache in the cache directory and the profile goes to
                    // SPUtils; binding is requested only after these writes.
                    ACache.get(context!!.cacheDir).put("token", it.data.token)
                    SPUtils.getInstance().put("phoneNumber", it.data.phoneNumber)
                    SPUtils.getInstance().put("headImage", it.data.headImage)
                    SPUtils.getInstance().put("nickName", it.data.nickName)
                    viewModel.binding(wxInfo, aliInfo)
                }
                is Result.Failure -> {
                    toast(it.msg)
                }
            }
        })
        viewModel.binding.observe(viewLifecycleOwner, Observer {
            when (it) {
                is Result.Success -> {
                    // An empty token from binding is treated as an error. Both branches finish the
                    // activity.
                    if (!TextUtils.isEmpty(it.data)) {
                        ACache.get(context!!.cacheDir).put("token", it.data)
                        // NEW_TASK combined with CLEAR_TASK starts the main screen in a fresh
                        // task, so this screen is not left on the back stack.
                        ARouter.getInstance().build("/app/main")
                            .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .navigation()
                        activity?.finish()
                    } else {
                        toast("出现异常错误请您重试！")
                        activity?.finish()
                    }

                }
                is Result.Failure -> {
                    toast(it.msg)
                }
            }
        })

        viewModel.aliUserInfo.observe(viewLifecycleOwner, Observer {
            // Dismissed before branching, so the loader hides on success and on failure alike.
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    aliInfo = it.data
                }
                is Result.Failure -> {
                    toast(it.msg)
                }
            }
        })
        viewModel.wxUserInfo.observe(viewLifecycleOwner, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    wxInfo = it.data
                }
                is Result.Failure -> {
                    toast(it.msg)
                }
            }
        })
    }

    // Both buttons read the current field text at click time; the confirm button sends phone and
    // code to login.
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_conform -> {
                viewModel.login(et_phone.text.toString(), et_code.text.toString())
            }
            R.id.btn_code -> {
                viewModel.getSmsCode(et_phone.text.toString())
            }
        }
    }

    // Calls the given block with the new text after every edit.
    private fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                afterTextChanged(editable.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

}
