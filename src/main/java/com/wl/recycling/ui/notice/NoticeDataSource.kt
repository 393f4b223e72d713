/*
 * Starts the notice-list request on MainService and returns the LiveData that RxNetObserver fills
 * with the Result. Each request's subscription is collected in dis so the owning view model can
 * cancel it.
 */
package com.wl.recycling.ui.notice

import androidx.lifecycle.MutableLiveData
import com.valrizo.common.bean.Result
import com.valrizo.common.net.NetWorkManager
import com.valrizo.common.net.RxNetObserver
import com.valrizo.common.net.RxSchedulersHelper
import com.wl.recycling.api.MainService
import com.wl.recycling.bean.Notice
import io.reactivex.disposables.CompositeDisposable

/**
 *      通知
 */
class NoticeDataSource() {

    var dis: CompositeDisposable = CompositeDisposable()

    fun getNoticeList(): MutableLiveData<Result<List<Notice>>> {
        val observer =
                RxNetObserver<List<Notice>>()

        val service = NetWorkManager.getService(MainService::class.java)

        service.getNoticeList()
                .compose(RxSchedulersHelper.io_main_OT())
                .subscribe(observer)

        // When the observer has no disposable, nothing is tracked, so the request cannot be
        // cancelled later.
        observer.disposable?.let {
            dis.add(it)
        }

        return observer.get()
    }

}
