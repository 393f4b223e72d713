/*
 * Drives a phone-number change that needs a verification code for both the old and the new number.
 * Each code button sends its field's number to the view model. The button is then enabled,
 * relabelled or restored from that view model's matching code state. The confirm button checks all
 * four fields before calling changePhone. A successful change sends the user to the login screen
 * in a fresh task, and a failure shows its message.
 */
package com.valrizo.userlib.ui.info.edit

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valrizo.common.base.BaseFragment
import com.valrizo.common.bean.Result
import com.valrizo.userlib.R
import com.valrizo.userlib.factory.ViewModelFactory
import com.valrizo.userlib.ui.info.UserInfoViewModel
import com.valrizo.userlib.ui.login.LoginActivity

/**
 * 更换手机号界面
 */
class ResetPhoneFragment : BaseFragment(), View.OnClickListener {
    private lateinit var viewModel: UserInfoViewModel
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Scoped to this fragment, so each fragment instance gets its own view model and code
        // states. It is set before onViewCreated, which subscribes to it.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(UserInfoViewModel::class.java)
        return inflater.inflate(R.layout.user_fragment_reset_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatButton>(R.id.btn_code).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_code_2).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_conform).setOnClickListener(this)
        // While a state is not valid, the button stays disabled and shows it.s as its label. Once
        // valid, it is enabled and the label goes back to the get-code text, overwriting the value
        // set just above.
        viewModel.codeState.observe(this, Observer {
            requireView().findViewById<AppCompatButton>(R.id.btn_code).isEnabled = it.isValid
            requireView().findViewById<AppCompatButton>(R.id.btn_code).text = it.s.toString()
            if (it.isValid) requireView().findViewById<AppCompatButton>(R.id.btn_code).text = getString(R.string.user_get_code)
        })
        viewModel.codeState2.observe(this, Observer {
            requireView().findViewById<AppCompatButton>(R.id.btn_code_2).isEnabled = it.isValid
            requireView().findViewById<AppCompatButton>(R.id.btn_code_2).text = it.s.toString()
            if (it.isValid) requireView().findViewById<AppCompatButton>(R.id.btn_code_2).text = getString(R.string.user_get_code)
        })
        // Only a success leaves this screen; a Failure keeps the user here and toasts its message.
        viewModel.resetPhoneResult.observe(this, Observer {
            when (it) {
                is Result.Success -> {
                    toast("修改成功，请您重新登录！")
                    // Clearing the task removes this screen and every activity below it, so back
                    // cannot return to the screens behind it after the number changes.
                    startActivity(Intent(requireContext(), LoginActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                }
                is Result.Failure -> toast(it.msg)
                is Result.Error -> {
                }
            }
        })
    }

    override fun onResume() {

        super.onResume()
        // Set on every resume so the host activity's title is restored whenever this fragment
        // comes back into view.
        activity?.title = "更换手机号"
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_code -> {
                val phone = requireView().findViewById<EditText>(R.id.et_old_phone).text.toString()
                // Only emptiness is checked here; the number goes to the view model as typed,
                // without trimming or format checks.
                if (phone.isEmpty()) toast("获取验证码手机号不能为空")
                else viewModel.getSmsCode(phone)
            }
            R.id.btn_code_2 -> {
                val phone = requireView().findViewById<EditText>(R.id.et_phone_again).text.toString()
                if (phone.isEmpty()) toast("获取验证码手机号不能为空")
                else viewModel.getSmsCode2(phone)
            }
            R.id.btn_conform -> {
                val oldPhone = requireView().findViewById<EditText>(R.id.et_old_phone).text.toString()
                val code = requireView().findViewById<EditText>(R.id.et_code).text.toString()
                val newPhone = requireView().findViewById<EditText>(R.id.et_phone_again).text.toString()
                val code2 = requireView().findViewById<EditText>(R.id.et_code_2).text.toString()
                // The first empty field, in the order old number, old code, new number, new code,
                // gets the error and focus, and nothing is sent. For example, with only the new
                // code blank, et_code_2 is flagged.
                when {
                    oldPhone.isEmpty() -> {
                        requireView().findViewById<EditText>(R.id.et_old_phone).error = "手机号不能为空"
                        requireView().findViewById<EditText>(R.id.et_old_phone).requestFocus()
                    }
                    code.isEmpty() -> {
                        requireView().findViewById<EditText>(R.id.et_code).error = "验证码不能为空"
                        requireView().findViewById<EditText>(R.id.et_code).requestFocus()
                    }
                    newPhone.isEmpty() -> {
                        requireView().findViewById<EditText>(R.id.et_phone_again).error = "手机号不能为空"
                        requireView().findViewById<EditText>(R.id.et_phone_again).requestFocus()
                    }
                    code2.isEmpty() -> {
                        requireView().findViewById<EditText>(R.id.et_code_2).error = "验证码不能为空"
                        requireView().findViewById<EditText>(R.id.et_code_2).requestFocus()
                    }
                    else -> viewModel.changePhone(oldPhone, code, newPhone, code2)
                }
            }
        }
    }


}
