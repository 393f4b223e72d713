/*
 * Holds the state for a phone-code login, password setup and third-party binding flow, exposing
 * each outcome as read-only LiveData. Each request method gets a LiveData from
 * repository.dataSource, attaches it to a long-lived MediatorLiveData and detaches it on its first
 * value, so each call yields one result. Input checks write synchronously to loginState. One
 * countdown timer drives codeState after an SMS code is requested. onCleared cancels that timer
 * and clears repository.dataSource.dis.
 */
package com.valrizo.userlib.ui.bind

import android.os.CountDownTimer
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valrizo.common.bean.Result
import com.valrizo.common.util.RegexUtils
import com.valrizo.userlib.R
import com.valrizo.userlib.bean.AliInfo
import com.valrizo.userlib.bean.CodeState
import com.valrizo.userlib.bean.LoginState
import com.valrizo.userlib.bean.UserInfo
import com.valrizo.userlib.bean.WxInfo

class FastLoginViewModel(private val repository: FastLoginRepository) : ViewModel() {
    private val _loginState = MutableLiveData<LoginState>()
    val loginState: LiveData<LoginState> = _loginState

    private val _codeState = MutableLiveData<CodeState>()
    val codeState: LiveData<CodeState> = _codeState

    /**
     * These mediators live for the whole ViewModel; each request adds its own short-lived source,
     * so repeated calls publish through the same observable.
     */
    private val _loginResult = MediatorLiveData<Result<UserInfo>>()
    val loginResult: LiveData<Result<UserInfo>> = _loginResult

    private val _codeResult = MediatorLiveData<Result<Any>>()
    val codeResult: LiveData<Result<Any>> = _codeResult

    private val _firstSetPwd = MediatorLiveData<Result<Any>>()
    val firstSetPwd: LiveData<Result<Any>> = _firstSetPwd

    private val _loginByThird = MediatorLiveData<Result<String>>()
    val loginByThird: LiveData<Result<String>> = _loginByThird

    private val _binding = MediatorLiveData<Result<String>>()
    val binding: LiveData<Result<String>> = _binding

    private val _aliAuthInfo = MediatorLiveData<Result<String>>()
    val aliAuthInfo: LiveData<Result<String>> = _aliAuthInfo

    private val _aliUserInfo = MediatorLiveData<Result<AliInfo>>()
    val aliUserInfo: LiveData<Result<AliInfo>> = _aliUserInfo

    private val _wxUserInfo = MediatorLiveData<Result<WxInfo>>()
    val wxUserInfo: LiveData<Result<WxInfo>> = _wxUserInfo

    fun isPhoneValid(phone: String) {
        // R.string.invalid_phone is set even when the phone matches, so observers must read
        // isDataValid rather than the presence of the string id.
        _loginState.value = LoginState(R.string.invalid_phone, isDataValid = RegexUtils.isMobileExact(phone))
    }

    fun login(phone: String, code: String) {
        val login = repository.dataSource.login(phone, code)

        _loginResult.apply {
            addSource(login) {
                // Removing the source inside its own callback forwards only the first value, so a
                // later emission from the same request cannot overwrite a newer result.
                removeSource(login)
                value = it
            }
        }
    }

    fun getSmsCode(phone: String) {
        // The countdown starts before the request is made, so it runs whether or not sending the
        // code succeeds.
        startTimer()

        val smsCode = repository.dataSource.getSmsCode(phone)
        _codeResult.apply {
            addSource(smsCode) {
                removeSource(smsCode)
                value = it
            }
        }
    }

    /**
     * 启动倒计时
     */
    private val timer = initTimer()
    /**
     * The timer is built once with the ViewModel, so every getSmsCode call restarts the same
     * instance, and stopTimer and onCleared cancel that same one.
     */
    private fun startTimer() {
        timer.start()
    }

    private fun initTimer(): CountDownTimer {
        // Counts down 59 seconds with a tick each second; each tick posts the remaining time with
        // false, and finishing posts null text with true.
        return object : CountDownTimer(59_000, 1_000) {
            override fun onFinish() {
                _codeState.value = CodeState(null, true)
            }

            override fun onTick(millisUntilFinished: Long) {
                val stringBuffer = StringBuffer()
                // Whole seconds left, padded to two digits, e.g. 58_500 ms gives "58s" and 5_200 ms
                // gives "05s".
                val second = millisUntilFinished / 1000 % 60
                if (second >= 10) {
                    stringBuffer.append(second.toString())
                    stringBuffer.append('s')
                    _codeState.value = CodeState(stringBuffer.toString(), false)
                } else {
                    stringBuffer.append('0')
                    stringBuffer.append(second.toString())
                    stringBuffer.append('s')
                    _codeState.value = CodeState(stringBuffer.toString(), false)
                }
            }
        }
    }

    /**
     * viewModel生命周期结束
     */
    override fun onCleared() {
        super.onCleared()
        // Cancelling the timer here stops ticks from writing to codeState after the ViewModel is
        // gone.
        repository.dataSource.dis.clear()
        timer.cancel()
    }

    /**
     * 验证两次密码是否正确
     */
    fun isPasswordValid(password: String? = "", password2: String? = "") {
        // 这里的规则仅仅是密码不能为空，以及长度不少于6位
        // 实际业务中可能还会有更复杂的限制
        if (TextUtils.isEmpty(password) || password!!.length < 6) {
            // Reached when the first password is null, empty or under 6 characters;
            // TextUtils.isEmpty is true for null and || short-circuits, so the !! only runs on a
            // non-empty value.
            _loginState.value =
                LoginState(R.string.invalid_password)
        } else if (password != password2) {
            // Reached when a long enough first password differs from the second; since password2
            // defaults to "", isPasswordValid("abcdef") lands here with user_password_again_error.
            _loginState.value =
                LoginState(passwordError = R.string.user_password_again_error)
        } else {
            // Only this branch sets isDataValid, so two equal passwords of 6 or more characters
            // are the only way to a valid state.
            _loginState.value =
                LoginState(isDataValid = true)
        }
    }

    fun firstSetPassword(password: String, rePassword: String) {
        val map = HashMap<String, Any>()
        // Both values go to the data source as given; this method does not compare them itself.
        map["newPassword"] = password
        map["newRePassword"] = rePassword
        val firstSetPwd = repository.dataSource.firstSetPassword(map)
        _firstSetPwd.apply {
            addSource(firstSetPwd) {
                removeSource(firstSetPwd)
                value = it
            }
        }
    }

    /**
     * 停止计时器
     */
    fun stopTimer() {
        // CountDownTimer.cancel does not call onFinish, so codeState keeps the last tick's value
        // after stopping.
        timer.cancel()
    }

    fun loginByThird(thirdId: String?, type: Int) {
        // A null thirdId makes no request, so loginByThird emits nothing.
        thirdId?.let {
            val loginByThird = repository.dataSource.loginByThird(thirdId, type)
            _loginByThird.apply {
                addSource(loginByThird) {
                    removeSource(loginByThird)
                    value = it
                }
            }
        }
    }

    fun binding(wxUserInfo: WxInfo? = null, aliInfo: AliInfo? = null) {
        // A non-null wxUserInfo wins; otherwise aliInfo is passed as it is, even when both
        // arguments are null.
        if (wxUserInfo != null) {
            val binding = repository.dataSource.binding(wxUserInfo)
            _binding.apply {
                addSource(binding) {
                    removeSource(binding)
                    value = it
                }
            }
        } else {
            val binding = repository.dataSource.binding(aliInfo)
            _binding.apply {
                addSource(binding) {
                    removeSource(binding)
                    value = it
                }
            }
        }
    }

    fun loadAliAuthInfo() {
        val aliAuthInfo = repository.dataSource.getAliAuthInfo()
        _aliAuthInfo.apply {
            addSource(aliAuthInfo) {
                removeSource(aliAuthInfo)
                value = it
            }
        }
    }

    fun getAliUserInfo(authCode: String) {
        // Each call starts a new request; an earlier request that has not emitted yet stays
        // attached, so its result still arrives.
        val aliUserInfo = repository.dataSource.getAliUserInfo(authCode)
        _aliUserInfo.apply {
            addSource(aliUserInfo) {
                removeSource(aliUserInfo)
                value = it
            }
        }
    }

    fun getWxUserInfo(authCode: String) {
        // Like getAliUserInfo, overlapping calls each deliver their own result in the order they
        // complete.
        val wxUserInfo = repository.dataSource.getWxUserInfo(authCode)
        _wxUserInfo.apply {
            addSource(wxUserInfo) {
                removeSource(wxUserInfo)
                value = it
            }
        }
    }
}
