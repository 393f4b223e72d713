/*
 * Fetches user info through the network service and returns the observer's LiveData. The request
 * runs on an IO-to-main scheduler pipeline, and each subscription's disposable goes into one
 * shared container so the owner can cancel pending requests together.
 */
package com.valrizo.userlib.ui.center

import androidx.lifecycle.MutableLiveData
import com.valrizo.common.bean.Result
import com.valrizo.common.net.NetWorkManager
import com.valrizo.common.net.RxNetObserver
import com.valrizo.common.net.RxSchedulersHelper
import com.valrizo.userlib.api.UserService
import com.valrizo.userlib.bean.UserInfo
import io.reactivex.disposables.CompositeDisposable

class UserCenterDataSource {
    /**
     * UserCenterViewModel.onCleared clears this container, which disposes every request added to
     * it.
     */
    var dis: CompositeDisposable = CompositeDisposable()
    fun getUserInfo(): MutableLiveData<Result<UserInfo?>> {
        val observer = RxNetObserver<UserInfo>()
        NetWorkManager.getService(UserService::class.java)
            .getUserInfo()
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        observer.disposable?.let {
            dis.add(it)
        }
        return observer.get()
    }

}
