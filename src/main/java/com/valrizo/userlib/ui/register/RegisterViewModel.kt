/*
 * Holds the registration screen's state: form validation results, the SMS-code countdown and the
 * outcomes of network calls, each exposed as read-only LiveData. Validation runs synchronously in
 * registerDataChange. register and getSmsCode take the LiveData returned by RegisterDataSource and
 * relay its first value through a MediatorLiveData. A single CountDownTimer, built once at
 * construction, emits a codeState each tick and a final valid state. onCleared disposes pending
 * requests and cancels the timer.
 */
package com.valrizo.userlib.ui.register

import android.os.CountDownTimer
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valrizo.common.bean.Result
import com.valrizo.common.util.RegexUtils
import com.valrizo.userlib.R
import com.valrizo.userlib.bean.CodeState
import com.valrizo.userlib.bean.RegisterState

class RegisterViewModel(private val repository: RegisterRepository) : ViewModel() {


    private val _registerState = MutableLiveData<RegisterState>()
    val registerState: LiveData<RegisterState> = _registerState

    /**
     * Built during construction, before _codeState below is initialized; this works because
     * _codeState is read only inside the timer callbacks, which run after start.
     */
    private val timer: CountDownTimer = initTimer()

    private val _codeState = MutableLiveData<CodeState>()
    val codeState: LiveData<CodeState> = _codeState

    private val _registerResult = MediatorLiveData<Result<Any>>()
    val registerResult: LiveData<Result<Any>> = _registerResult

    private val _codeResult = MediatorLiveData<Result<Any>>()
    val codeResult: LiveData<Result<Any>> = _codeResult


    /**
     * 注册输入框 表单校验
     */
    fun registerDataChange(phone: String? = null, password: String? = null, password2: String? = null) {
        // The phone is checked first and only one error is reported per call; for example, an
        // invalid phone with mismatched passwords yields only phoneError.
        if (!isPhoneValid(phone)) {
            _registerState.value = RegisterState(phoneError = R.string.user_phone_error)
        } else if (!isPasswordValid(password,password2)) {
            _registerState.value = RegisterState(passwordError2 = R.string.user_password_again_error)
        } else {
            _registerState.value = RegisterState(isDataValid = true)
        }
    }

    private fun isPasswordValid(password: String?, password2: String?): Boolean {
        // Only equality is required, so two empty passwords pass.
        return password == password2
    }

    private fun isPhoneValid(phone: String? = null): Boolean {
        // A null phone becomes an empty string before the exact mobile-number check.
        return RegexUtils.isMobileExact(phone?:"")


    }


    fun register(phone: String, password: String, code: String) {

        val result = repository.dataSource.register(phone, password, code)
        // The source is removed on its first emission, so only one result is forwarded per call;
        // each new call attaches a fresh source.
        _registerResult.addSource(result) {
            _registerResult.removeSource(result)
            _registerResult.value = it
        }
    }

    /**
     * 获取验证码逻辑
     */

    /**
     * 1.包含timer，启动timer
     * 2.进入倒计时，计时器文本改变显示
     * 3.倒计时结束初始化文本
     */


    fun getSmsCode(phone: String) {

        // The countdown starts before the request is made and runs whatever the request's outcome.
        startTimer()

        val result = repository.dataSource.getSmsCode(phone)
        _codeResult.addSource(result) {
            _codeResult.removeSource(result)
            _codeResult.value = it
        }


    }

    private fun startTimer() {
        timer.start()
    }

    private fun initTimer(): CountDownTimer {
        // 59 seconds in total, with a tick every second.
        val timeout = 59 * 1000L
        return object : CountDownTimer(timeout, 1000) {
            override fun onFinish() {
                _codeState.value = CodeState(isValid = true)
            }

            override fun onTick(millisUntilFinished: Long) {
                val stringBuffer = StringBuffer()
                // Whole seconds left: 58500 ms gives 58 and the text 58s, while 5000 ms gives 5,
                // padded to 05s; the modulo changes nothing here because the timeout is under 60
                // seconds.
                val second = millisUntilFinished / 1000 % 60
                if (second >= 10) {
                    stringBuffer.append("$second")
                    stringBuffer.append("s")
                    _codeState.value = CodeState(stringBuffer.toString(), false)
                } else {
                    stringBuffer.append("0")
                    stringBuffer.append("$second")
                    stringBuffer.append("s")
                    _codeState.value = CodeState(stringBuffer.toString(), false)
                }


            }

        }
    }

    override fun onCleared() {
        super.onCleared()
        // Once the ViewModel is discarded, clearing dis stops pending request callbacks and
        // cancelling the timer stops further ticks.
        repository.dataSource.dis.clear()
        timer.cancel()
    }


}
