/*
 * Loads user info once per call and exposes the result as read-only LiveData. Clearing the view
 * model disposes the data source's pending requests.
 */
package com.valrizo.userlib.ui.center

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.valrizo.common.bean.Result
import com.valrizo.userlib.bean.UserInfo

class UserCenterViewModel(private val repository: UserCenterRepository) :
    ViewModel() {
    private val _userInfo = MediatorLiveData<Result<UserInfo?>?>()
    val userInfo: LiveData<Result<UserInfo?>?> = _userInfo
    fun loadUserInfo() {
        val userInfoLiveData = repository.dataSource.getUserInfo()
        // The source is removed inside its own callback, so only the first value of each load is
        // forwarded; repeated loads each add a new source.
        _userInfo.addSource(userInfoLiveData
        ) { t -> _userInfo.removeSource(userInfoLiveData); _userInfo.value = t }
    }

    override fun onCleared() {
        super.onCleared()
        repository.dataSource.dis.clear()
    }

}
