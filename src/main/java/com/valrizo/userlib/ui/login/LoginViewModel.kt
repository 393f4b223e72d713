/*
 * Validates login form input and starts login requests through the data source, exposing each
 * outcome as read-only LiveData. Every request method fetches a fresh LiveData and adds it as a
 * source of a MediatorLiveData. On its first value the source is removed and the value forwarded,
 * so each call delivers one result and then detaches.
 */
package com.valrizo.userlib.ui.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valrizo.common.bean.Result
import com.valrizo.common.util.RegexUtils
import com.valrizo.userlib.R
import com.valrizo.userlib.bean.LoginState
import com.valrizo.userlib.bean.UserInfo
import com.valrizo.userlib.bean.WxInfo

class LoginViewModel(private val loginRepository: LoginRepository) : ViewModel() {

    private val _loginState = MutableLiveData<LoginState>()
    val loginState: LiveData<LoginState> = _loginState

    private val _loginResult = MediatorLiveData<Result<UserInfo>>()
    var loginResult: LiveData<Result<UserInfo>> = _loginResult

    private val _loginByThird = MediatorLiveData<Result<String>>()
    val loginByThird: LiveData<Result<String>> = _loginByThird

    private val _aliAuthInfo = MediatorLiveData<Result<String>>()
    val aliAuthInfo: LiveData<Result<String>> = _aliAuthInfo

    private val _wxUserInfo = MediatorLiveData<Result<WxInfo>>()
    val wxUserInfo: LiveData<Result<WxInfo>> = _wxUserInfo


    /**
     * Rules are checked in order and only the first failure is reported. An invalid phone hides
     * any password error, and a valid phone with the five-character password abc12 yields
     * passwordError.
     */
    fun loginDataChange(username: String, password: String) {
        if (!isUserNameValid(username)) {
            _loginState.value = LoginState(usernameError = R.string.invalid_phone)
        } else if (!isPasswordValid(password)) {
            _loginState.value = LoginState(passwordError = R.string.invalid_password)
        } else {
            _loginState.value = LoginState(isDataValid = true)
        }
    }

    fun login(phone: String, password: String) {
        // Goes through loginRepository.dataSource directly, not the repository's own login.
        val liveData = loginRepository.dataSource.login(phone, password)
        _loginResult.addSource(liveData) {
            // Removing the source first means later emissions from this request's LiveData are
            // ignored.
            _loginResult.removeSource(liveData)
            _loginResult.value = it
        }
    }

    private fun isPasswordValid(password: String): Boolean {
        // Length alone decides: abc123 passes at six characters, abc12 fails.
        return password.length >= 6
    }

    private fun isUserNameValid(username: String): Boolean {
        return RegexUtils.isMobileExact(username)
    }

    /**
     * 第三方登录
     */
    fun loginByThird(thirdId: String?, type: Int) {
        // A null thirdId starts no request and leaves loginByThird unchanged.
        thirdId?.let {
            val liveData = loginRepository.dataSource.loginByThird(thirdId, type)
            _loginByThird.addSource(liveData) {
                _loginByThird.removeSource(liveData)
                _loginByThird.value = it
            }
        }
    }

    fun loadAliAuthInfo() {
        val liveData = loginRepository.dataSource.getAliAuthInfo()
        _aliAuthInfo.addSource(liveData) {
            _aliAuthInfo.removeSource(liveData)
            _aliAuthInfo.value = it
        }
    }

    fun getWxUserInfo(authCode: String) {
        val liveData = loginRepository.dataSource.getWxUserInfo(authCode)
        _wxUserInfo.addSource(liveData) {
            _wxUserInfo.removeSource(liveData)
            _wxUserInfo.value = it
        }
    }

}
