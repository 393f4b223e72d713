/*
 * Requests one page of coupons for a tab title and returns the LiveData that the observer fills
 * with the raw string result. Each subscription's disposable goes into dis, which the view model
 * clears.
 */
package com.wl.recycling.ui.coupons

import androidx.lifecycle.MutableLiveData

import com.valrizo.common.bean.Result
import com.valrizo.common.net.NetWorkManager
import com.valrizo.common.net.RxNetObserverString
import com.valrizo.common.net.RxSchedulersHelper
import com.google.gson.Gson
import com.wl.recycling.api.MainService

import io.reactivex.disposables.CompositeDisposable

import okhttp3.MediaType
import okhttp3.RequestBody

class CouponsDataSource {

    var dis: CompositeDisposable = CompositeDisposable()

    fun getCouponList(title: String, pageIndex: Int): MutableLiveData<Result<String>> {
        val map = HashMap<String, Any>()
       // A title outside the three tab titles leaves couponState out of the body.
       when(title) {
           "未使用" -> map["couponState"] = 1
           "已使用" -> map["couponState"] = 2
           "已过期" -> map["couponState"] = 3
       }
        map["pageIndex"] = pageIndex
        // Every request asks for 10 items, so page 2 covers items 11 to 20.
        map["pageSize"] = 10
        val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))

        val observer = RxNetObserverString()
        NetWorkManager.getService(MainService::class.java).getCouponList(body).compose(RxSchedulersHelper.io_main_OT()).subscribe(observer)
        // The disposable is added only when the observer holds one.
        observer.disposable?.let { dis.add(it) }
        return observer.get()
    }
}
