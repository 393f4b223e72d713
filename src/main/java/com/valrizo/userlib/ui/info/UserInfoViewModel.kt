package com.valrizo.userlib.ui.info

import android.os.CountDownTimer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.valrizo.common.bean.Result
import com.valrizo.userlib.R
import com.valrizo.userlib.bean.CodeState
import com.valrizo.userlib.bean.RegisterState
import com.valrizo.userlib.bean.UserInfo
import com.valrizo.userlib.bean.WxInfo

/**
 * Holds the user-profile screen state, with each request result and UI state exposed as a
 * read-only LiveData that is backed by a private mutable field.
 */
class UserInfoViewModel(
        private val repository: UserInfoRepository
) : ViewModel() {

    /**
     * Each MediatorLiveData result field here works the same way: a call adds the repository's
     * LiveData as a source, and the result reaches it only while something observes the public
     * property.
     */
    private val _getUserInfo = MediatorLiveData<Result<UserInfo>>()
    val getUserInfo: LiveData<Result<UserInfo>>
        get() = _getUserInfo

    private val _updateInfo = MediatorLiveData<Result<Any>>()
    val updateInfo: LiveData<Result<Any>>
        get() = _updateInfo

    /**
     * Countdown state for the first code button; only the timer and nothing else writes it.
     */
    private val _codeState = MutableLiveData<CodeState>()
    val codeState: LiveData<CodeState>
        get() = _codeState

    private val _codeResult = MediatorLiveData<Result<Any>>()
    val codeResult: LiveData<Result<Any>>
        get() = _codeResult

    /**
     * Second, independent countdown and result pair, so that two code buttons on one screen can
     * run their timers separately.
     */
    private val _codeState2 = MutableLiveData<CodeState>()
    val codeState2: LiveData<CodeState>
        get() = _codeState2

    private val _codeResult2 = MediatorLiveData<Result<Any>>()
    val codeResult2: LiveData<Result<Any>>
        get() = _codeResult2

    /**
     * Carries local validation of the password form only; the server reply arrives in
     * resetPwdResult.
     */
    private val _resetPwdState = MutableLiveData<RegisterState>()
    val resetPwdState: LiveData<RegisterState>
        get() = _resetPwdState

    private val _resetPwdResult = MediatorLiveData<Result<Any>>()
    val resetPwdResult: LiveData<Result<Any>>
        get() = _resetPwdResult

    private val _resetPhoneResult = MediatorLiveData<Result<Any>>()
    val resetPhoneResult: LiveData<Result<Any>>
        get() = _resetPhoneResult

    private val _uploadResult = MediatorLiveData<Result<Any>>()
    val uploadResult: LiveData<Result<Any>>
        get() = _uploadResult

    /**
     * A null path and an empty path both post the same 400 failure at once, without calling the
     * data source.
     */
    fun uploadPic(path: String?) {
        path?.let {
            if (it.isEmpty()) {
                _uploadResult.value = Result.Failure(400, "数据异常，请您稍后再试")
                return
            }
            val upload = repository.dataSource.upload(it)
            // If the data source returns null, nothing is posted, and observers of uploadResult
            // get no reply for this call.
            if (upload != null) {
                // The source is removed on its first emission, so only one result per upload is
                // forwarded and later emissions from that LiveData are ignored.
                _uploadResult.addSource(upload, object : Observer<Result<Any>> {
                    override fun onChanged(result: Result<Any>) {
                        _uploadResult.removeSource(upload)
                        _uploadResult.value = result
                    }
                })
            }
        } ?: run {
            _uploadResult.value = Result.Failure(400, "数据异常，请您稍后再试")
        }

    }

    /**
     * Each call attaches a fresh source, and the observer detaches it after the first value, so
     * repeated calls deliver one result each.
     */
    fun getUserInfo() {
        val info = repository.dataSource.getUserInfo()
        _getUserInfo.addSource(info, object : Observer<Result<UserInfo>> {
            override fun onChanged(result: Result<UserInfo>) {
                _getUserInfo.removeSource(info)
                _getUserInfo.value = result
            }
        })
    }

    /**
     * The empty-string defaults let callers send only the fields they change; whatever the data
     * source receives for the others is passed through unchanged.
     */
    fun updateUserInfo(nickname: String = "", headImage: String = "",
                       realName: String = "") {
        val data = repository.dataSource.updateUserInfo(
                nickname,
                headImage,
                realName
        )
        _updateInfo.addSource(data, object : Observer<Result<Any>> {
            override fun onChanged(result: Result<Any>) {
                _updateInfo.removeSource(data)
                _updateInfo.value = result
            }
        })
    }

    /**
     * Starts the request and the countdown together, so the button is locked even if the request
     * fails.
     */
    fun getSmsCode(phone: String) {
        val smsCode = repository.dataSource.getSmsCode(phone)
        _codeResult.addSource(smsCode, object : Observer<Result<Any>> {
            override fun onChanged(result: Result<Any>) {
                _codeResult.removeSource(smsCode)
                _codeResult.value = result
            }
        })
        // The timer field is declared below, but property initializers run at construction, so it
        // already exists when this method is called.
        timer.start()
    }

    // Countdown label ("NNs") for the code button, re-enabled when finished
    private val timer = object : CountDownTimer(59000, 1000) {
        // When the 59 seconds run out, the button is marked valid again with no label text.
        override fun onFinish() {
            _codeState.value = CodeState(isValid = true)
        }

        // Called about once a second with the time remaining; the whole seconds become a two-digit
        // label such as 58500 ms giving "58s" and 8200 ms giving "08s".
        override fun onTick(millisUntilFinished: Long) {
            val stringBuffer = StringBuffer()
            // Remaining time never exceeds 59 s, so the % 60 never changes the value; it only
            // splits the label into the padded and unpadded forms.
            if (millisUntilFinished / 1000 % 60 >= 10) {
                stringBuffer.append((millisUntilFinished / 1000 % 60).toString())
                stringBuffer.append("s")
                _codeState.value = CodeState(s = stringBuffer.toString(), isValid = false)
            } else {
                // Single-digit seconds get a leading zero so the label keeps the same width, for
                // example 3 becomes "03s".
                stringBuffer.append("0").append((millisUntilFinished / 1000 % 60).toString()).append("s")
                _codeState.value = CodeState(s = stringBuffer.toString(), isValid = false)
            }
        }

    }

    fun getSmsCode2(phone: String) {
        val smsCode = repository.dataSource.getSmsCode(phone)
        _codeResult2.addSource(smsCode, object : Observer<Result<Any>> {
            override fun onChanged(result: Result<Any>) {
                _codeResult2.removeSource(smsCode)
                _codeResult2.value = result
            }
        })
        timer2.start()
    }

    /**
     * Same 59 s, 1 s tick countdown as timer, but it posts to codeState2.
     */
    private val timer2 = object : CountDownTimer(59000, 1000) {
        override fun onFinish() {
            _codeState2.value = CodeState(isValid = true)
        }

        // Same label format as the first timer: two digits, zero-padded below ten, followed by
        // "s".
        override fun onTick(millisUntilFinished: Long) {
            val stringBuffer = StringBuffer()
            if (millisUntilFinished / 1000 % 60 >= 10) {
                stringBuffer.append((millisUntilFinished / 1000 % 60).toString())
                stringBuffer.append("s")
                _codeState2.value = CodeState(s = stringBuffer.toString(), isValid = false)
            } else {
                stringBuffer.append("0").append((millisUntilFinished / 1000 % 60).toString()).append("s")
                _codeState2.value = CodeState(s = stringBuffer.toString(), isValid = false)
            }
        }

    }

    /**
     * Exact string equality, so two empty passwords count as matching.
     */
    private fun comparePwd(pwd: String, pwd2: String) = pwd == pwd2


    /**
     * The checks run in order and stop at the first error: an empty old password is reported
     * before any mismatch. For example ("", "a", "b") gives oldPwdError, ("x", "a", "b") gives
     * passwordError2, and ("x", "a", "a") gives isDataValid.
     */
    fun changePasswordCheck(oldPwd: String, pwd: String, pwd2: String) {
        //校验原密码
        if (oldPwd.isEmpty()) {
            _resetPwdState.value = RegisterState(oldPwdError = R.string.user_old_password_empty)
        } else {
            //校验新密码
            if (!comparePwd(pwd, pwd2)) {
                _resetPwdState.value = RegisterState(passwordError2 = R.string.user_password_again_error)
            } else {
                _resetPwdState.value = RegisterState(isDataValid = true)
            }
        }
    }

    /**
     * Sends all three fields to the data source without checking them again, so callers are
     * expected to call changePasswordCheck first and proceed on isDataValid.
     */
    fun changePassword(oldPwd: String, pwd: String, pwd2: String) {
        val password = repository.dataSource.changePassword(
                oldPwd,
                pwd,
                pwd2
        )
        _resetPwdResult.addSource(password, object : Observer<Result<Any>> {
            override fun onChanged(result: Result<Any>) {
                _resetPwdResult.removeSource(password)
                _resetPwdResult.value = result
            }
        })
    }


    /**
     * Both the old and new phone numbers travel with their own codes, which fits getSmsCode and
     * getSmsCode2 feeding the two code fields.
     */
    fun changePhone(oldPhone: String, code: String, newPhone: String, code2: String) {
        val changePhone = repository.dataSource.changePhone(
                oldPhone, code, newPhone, code2
        )
        _resetPhoneResult.addSource(changePhone, object : Observer<Result<Any>> {
            override fun onChanged(result: Result<Any>) {
                _resetPhoneResult.removeSource(changePhone)
                _resetPhoneResult.value = result
            }
        })
    }

    private val _aliAuthInfo = MediatorLiveData<Result<String>>()
    val aliAuthInfo: LiveData<Result<String>>
        get() = _aliAuthInfo

    /**
     * Takes no arguments; the one-shot result is a string posted to aliAuthInfo.
     */
    fun loadAliAuthInfo() {
        val data = repository.dataSource.getAliAuthInfo()
        _aliAuthInfo.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(result: Result<String>) {
                _aliAuthInfo.removeSource(data)
                _aliAuthInfo.value = result
            }
        })
    }

    private val _wxUserInfo = MediatorLiveData<Result<WxInfo>>()
    val wxUserInfo: LiveData<Result<WxInfo>>
        get() = _wxUserInfo

    /**
     * The auth code is forwarded as is, and the first reply lands in wxUserInfo.
     */
    fun getWxUserInfo(authCode: String) {
        val data = repository.dataSource.getWxUserInfo(authCode)
        _wxUserInfo.addSource(data, object : Observer<Result<WxInfo>> {
            override fun onChanged(result: Result<WxInfo>) {
                _wxUserInfo.removeSource(data)
                _wxUserInfo.value = result
            }
        })
    }

    private val _faceEntry = MediatorLiveData<Result<String>>()
    val faceEntry: LiveData<Result<String>>
        get() = _faceEntry

    /**
     * Both image values are passed to the data source, and its first string result is posted to
     * faceEntry.
     */
    fun faceEntry(imageUrl: String, faceImage: String) {
        val data = repository.dataSource.faceEntry(imageUrl, faceImage)
        _faceEntry.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(result: Result<String>) {
                _faceEntry.removeSource(data)
                _faceEntry.value = result
            }
        })
    }

    /**
     * Runs once when the owning screen is finally destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        // Clears the data source's dis container before the timers are stopped.
        repository.dataSource.dis.clear()
        // Both timers are cancelled so that no tick or finish callback posts to LiveData after the
        // ViewModel is gone.
        timer.cancel()
        timer2.cancel()
    }

}
