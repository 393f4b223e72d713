/*
 * Shows a screen where the user types a new password twice and submits it. Text watchers on both
 * fields call FastLoginViewModel.isPasswordValid, and the resulting loginState enables the confirm
 * button and puts error text on a field. Confirm calls firstSetPassword and shows a loading popup.
 * The firstSetPwd observer dismisses it, shows a toast and, on success, opens /app/main as a fresh
 * task.
 */
package com.valrizo.userlib.ui.bind

import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.alibaba.android.arouter.launcher.ARouter
import com.valrizo.common.base.BaseFragment
import com.valrizo.common.bean.Result
import com.valrizo.userlib.R
import com.valrizo.userlib.factory.ViewModelFactory
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import kotlinx.android.synthetic.main.user_fragment_set_password.*

class SetPasswordFragment : BaseFragment() {
    private lateinit var viewModel: FastLoginViewModel

    private lateinit var loadingView: LoadingPopupView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so the ViewModel and its onCleared cleanup follow the
        // fragment's lifetime.
        viewModel =
            ViewModelProviders.of(this, ViewModelFactory())
                .get(FastLoginViewModel::class.java)
        return inflater.inflate(R.layout.user_fragment_set_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built before initViews because the click listener and the firstSetPwd observer both use
        // loadingView; context!! throws if the fragment is not attached.
        loadingView = XPopup.Builder(context!!)
            .asLoading()
        initViews()
    }

    private fun initViews() {
        // Editing the first box runs the two-field check too. The second box's watchers fire in the
        // order added, so its two-field check replaces the single-field result.
        et_password.afterTextChanged {
            viewModel.isPasswordValid(et_password.text.toString(), et_password_again.text.toString())
        }
        et_password_again.apply {
            // 只校验密码框一的内容
            afterTextChanged {
                // Called with one argument, so password2 is ""; a valid first field still yields
                // the mismatch error until the next watcher runs.
                viewModel.isPasswordValid(et_password.text.toString())
            }
            // 校验两个密码框
            afterTextChanged {
                viewModel.isPasswordValid(
                    et_password.text.toString(),
                    et_password_again.text.toString()
                )
            }
        }

        btn_conform.setOnClickListener {
            viewModel.firstSetPassword(
                et_password.text.toString(),
                et_password_again.text.toString()
            )
            // The popup stays up until firstSetPwd emits, since only that observer dismisses it.
            loadingView.show()
        }

        initData()
    }

    private fun initData() {
        // 生命周期相关
        viewModel.apply {
            loginState.observe(
                viewLifecycleOwner,
                Observer {
                    btn_conform.isEnabled = it.isDataValid
                    // passwordError is checked first, so when a state carries both errors only the
                    // second field is marked.
                    when {
                        it.passwordError != null -> {
                            et_password_again.error = getString(it.passwordError)
                            et_password_again.requestFocus()
                        }
                        it.usernameError != null -> {
                            et_password.error = getString(it.usernameError)
                            et_password.requestFocus()
                        }
                    }
                }
            )

            firstSetPwd.observe(viewLifecycleOwner, Observer {
                loadingView.dismiss()
                when (it) {
                    is Result.Success -> {
                        toast("您已成功设置密码")
                        // NEW_TASK together with CLEAR_TASK removes the current task's activities,
                        // so Back does not return to this screen.
                        ARouter.getInstance().build("/app/main")
                            .withFlags(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK)
                            .navigation()

                    }
                    is Result.Failure -> {
                        toast(it.msg)
                    }
                }
            })
        }
    }

    private fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
        // Each call adds another watcher rather than replacing one, which is how the second field
        // ends up with two.
        this.addTextChangedListener(
            AfterTextChangedWatcher(
                afterTextChanged
            )
        )
    }
}
