package com.valrizo.userlib.ui.login

import androidx.lifecycle.MutableLiveData
import com.valrizo.common.bean.Result
import com.valrizo.userlib.bean.UserInfo

/**
 * Class that requests authentication from the remote data source.
 */

class LoginRepository(val dataSource: LoginDataSource) {


    /**
     * Passes the call straight on; username is sent to the data source as the phone number.
     */
    fun login(username: String, password: String): MutableLiveData<Result<UserInfo>> {
        return dataSource.login(username, password)
    }

}
