/*
 * Edits a nickname, real name or password, or hosts the phone-change fragment, as the "content"
 * extra chooses. Text edits and password changes go through UserInfoViewModel, whose LiveData
 * results the screen observes: success toasts and closes, a server refusal toasts its message.
 * Password changes run in two steps: a check whose state marks field errors, then the change
 * itself once that state is valid.
 */
package com.valrizo.userlib.ui.info.edit

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.userlib.R
import com.valrizo.userlib.factory.ViewModelFactory
import com.valrizo.userlib.ui.info.UserInfoViewModel

/**
 * 编辑个人信息：content 为 nickname（昵称）、name（真实姓名）、editPassword（修改密码）或 resetPhone（更换手机号）
 */
class EditActivity : BaseActivity() {

    private lateinit var viewModel: UserInfoViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_edit)
        setSupportActionBar(findViewById<Toolbar>(R.id.id_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(UserInfoViewModel::class.java)

        // Nickname, name and any other value, including none, share the single-field form.
        val content = intent.getStringExtra("content")
        val form = findViewById<View>(R.id.ll_form)
        val etText = findViewById<EditText>(R.id.et_text)
        val etOld = findViewById<EditText>(R.id.et_old_password)
        val etPassword = findViewById<EditText>(R.id.et_password)
        val etAgain = findViewById<EditText>(R.id.et_password_again)
        when (content) {
            "resetPhone" -> {
                form.visibility = View.GONE
                // Only on a fresh start; after recreation the fragment manager restores the
                // fragment, and replacing again would set up a new one.
                if (savedInstanceState == null) {
                    supportFragmentManager.beginTransaction().replace(R.id.id_container, ResetPhoneFragment()).commit()
                }
                // Returns before the button and observers are set up, since the fragment handles
                // this case.
                return
            }
            "editPassword" -> {
                title = "修改密码"
                etText.visibility = View.GONE
            }
            else -> {
                title = if (content == "name") "真实姓名" else "修改昵称"
                etOld.visibility = View.GONE
                etPassword.visibility = View.GONE
                etAgain.visibility = View.GONE
            }
        }

        findViewById<Button>(R.id.btn_conform).setOnClickListener {
            when (content) {
                "nickname" -> viewModel.updateUserInfo(nickname = etText.text.toString())
                "name" -> viewModel.updateUserInfo(realName = etText.text.toString())
                "editPassword" -> viewModel.changePasswordCheck(
                    etOld.text.toString(), etPassword.text.toString(), etAgain.text.toString()
                )
            }
        }
        // Both kinds of change end in done, so they share the success and failure handling.
        viewModel.updateInfo.observe(this, Observer { done(it) })
        viewModel.resetPwdResult.observe(this, Observer { done(it) })
        // A valid check sends the real request, reading the three fields again at that moment.
        viewModel.resetPwdState.observe(this, Observer {
            it.oldPwdError?.let { error -> etOld.error = getString(error) }
            it.passwordError2?.let { error -> etAgain.error = getString(error) }
            if (it.isDataValid) {
                viewModel.changePassword(etOld.text.toString(), etPassword.text.toString(), etAgain.text.toString())
            }
        })
    }

    /**
     * Result.Error matches neither branch, so a request that got no answer leaves the screen open
     * with no message.
     */
    private fun done(result: Result<Any>) {
        if (result is Result.Success) {
            toast("修改成功")
            finish()
        } else if (result is Result.Failure) {
            toast(result.msg)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
