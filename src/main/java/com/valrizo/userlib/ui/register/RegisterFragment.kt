/*
 * Registration screen that wires the text inputs, the buttons and the agreement dialog to
 * RegisterViewModel. Every edit of the phone box or either password box sends all three current
 * values to registerDataChange, and the resulting registerState drives the register button and the
 * field errors. The code button calls getSmsCode, whose countdown arrives through codeState. The
 * register button runs local checks and then calls register, whose outcome arrives through
 * registerResult. The ViewModel is created in onCreateView, so it exists before onViewCreated
 * calls init and attaches observers tied to viewLifecycleOwner.
 */
package com.valrizo.userlib.ui.register

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.ViewModelProviders
import com.valrizo.common.base.BaseFragment
import com.valrizo.common.bean.Result
import com.valrizo.userlib.R
import com.valrizo.userlib.factory.ViewModelFactory
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnConfirmListener

class RegisterFragment : BaseFragment() {

    private lateinit var viewModel: RegisterViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so the same instance and its running countdown survive
        // configuration changes.
        viewModel = ViewModelProviders.of(this, ViewModelFactory())
            .get(RegisterViewModel::class.java)
        return inflater.inflate(R.layout.user_fragment_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init relies on requireView, so it can only run once the view exists, which is why it is
        // called here rather than in onCreateView.
        init()
    }

    private fun init() {

        // Phone edits pass both passwords too, so mismatched ones keep the state invalid.
        afterTextChanged(requireView().findViewById(R.id.et_phone)) {
            viewModel.registerDataChange(
                phone = it,
                password = requireView().findViewById<AppCompatEditText>(R.id.et_password).text.toString(),
                password2 = requireView().findViewById<AppCompatEditText>(R.id.et_password_again).text.toString()
            )
        }
        // Edits to either password box revalidate all three fields.
        for (id in listOf(R.id.et_password, R.id.et_password_again)) afterTextChanged(requireView().findViewById(id)) {
            viewModel.registerDataChange(
                phone = requireView().findViewById<AppCompatEditText>(R.id.et_phone).text.toString(),
                password = requireView().findViewById<AppCompatEditText>(R.id.et_password).text.toString(),
                password2 = requireView().findViewById<AppCompatEditText>(R.id.et_password_again).text.toString()
            )
        }


        requireView().findViewById<TextView>(R.id.tv_text).setOnClickListener {
            // Tapping the agreement text opens the dialog, and confirming that dialog ticks the
            // terms checkbox.
            showDialog()
        }


        //观察注册表单格式是否正确 绑定按钮的可点击性和 文本错误提示
        viewModel.registerState.observe(viewLifecycleOwner, { registerState ->
            requireView().findViewById<AppCompatButton>(R.id.btn_register).isEnabled =
                registerState.isDataValid
            // Errors come one at a time because the ViewModel checks the phone first, so a
            // password mismatch shows only after the phone passes; focus moves to the field in
            // error.
            if (registerState.phoneError != null) {
                requireView().findViewById<AppCompatEditText>(R.id.et_phone).error =
                    getString(registerState.phoneError)
                requireView().findViewById<AppCompatEditText>(R.id.et_phone).requestFocus()
            }
            if (registerState.passwordError2 != null) {
                requireView().findViewById<AppCompatEditText>(R.id.et_password_again).error =
                    getString(registerState.passwordError2)
                requireView().findViewById<AppCompatEditText>(R.id.et_password_again).requestFocus()
            }
        })
        //观察获取验证码按钮可用性 文本
        viewModel.codeState.observe(viewLifecycleOwner, { codeState ->
            requireView().findViewById<AppCompatButton>(R.id.btn_code).isEnabled =
                codeState.isValid
            // Ticks supply text like 58s or 05s while the button stays disabled; when the
            // countdown ends the state is valid and the label is replaced by the normal get-code
            // string.
            requireView().findViewById<AppCompatButton>(R.id.btn_code).text =
                codeState.s.toString()
            if (codeState.isValid) {
                requireView().findViewById<AppCompatButton>(R.id.btn_code).text = getString(R.string.user_get_code)
            }
        })

        //观察注册结果
        viewModel.registerResult.observe(viewLifecycleOwner, { result ->
            if (result is Result.Success) {
                toast("注册成功！请您登陆")
                // On success the activity's tv_login view, if present, is clicked so the user
                // moves to login.
                activity?.findViewById<View>(R.id.tv_login)?.performClick()
            } else if (result is Result.Failure) {
                toast(result.msg)
            }

        })


        requireView().findViewById<AppCompatButton>(R.id.btn_code).setOnClickListener {
            val phone =
                requireView().findViewById<AppCompatEditText>(R.id.et_phone).text.toString()
            // Only emptiness is checked here; the phone format is not validated before a code is
            // requested.
            if (phone.isEmpty()) {
                toast("获取验证码手机号码不能为空")
                return@setOnClickListener
            }
            viewModel.getSmsCode(phone)
        }

        requireView().findViewById<AppCompatButton>(R.id.btn_register).setOnClickListener {
            val code =
                requireView().findViewById<AppCompatEditText>(R.id.et_code).text.toString()
            // Checks run in order (code present, then terms accepted) and the first failure shows
            // a toast and stops; phone format and password match are not rechecked here and depend
            // on registerState having enabled the button.
            if (code.isEmpty()) {
                toast("验证码不能为空")
                return@setOnClickListener
            }
            val cb = requireView().findViewById<CheckBox>(R.id.checkbox)
            if (!cb.isChecked) {
                toast("您还没同意我们的服务条款")
                return@setOnClickListener
            }
            val phone =
                requireView().findViewById<AppCompatEditText>(R.id.et_phone).text.toString()
            val pwd =
                requireView().findViewById<AppCompatEditText>(R.id.et_password).text.toString()
            // Only the first password is sent, since the confirmation box serves only the match
            // check.
            viewModel.register(phone, pwd, code)
        }


        //观察验证码结果
        viewModel.codeResult.observe(viewLifecycleOwner, { result ->

            if (result is Result.Success) {
                toast("获取验证码成功")
            } else if (result is Result.Failure) {
                toast(result.msg)
            }


        })


    }

    private fun showDialog() {

        XPopup.Builder(context)
            .asCustom(AgreementView(context!!).setListener(object : OnConfirmListener {
                override fun onConfirm() {
                    // Confirming the dialog satisfies the checkbox test in the register click,
                    // just as ticking the box by hand does.
                    requireView().findViewById<CheckBox>(R.id.checkbox).isChecked = true
                }
            }))
            .show()

    }


    /**
     * Wraps a TextWatcher that forwards only the final text after each edit as a String; the other
     * two callbacks are left empty.
     */
    private fun afterTextChanged(editText: EditText, callback: (String) -> Unit) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                callback.invoke(s.toString())
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })
    }
}
