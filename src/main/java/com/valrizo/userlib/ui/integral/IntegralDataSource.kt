/*
 * Posts a page request for point records as a JSON body and hands back LiveData that the
 * RxNetObserver fills with the result.
 */
package com.valrizo.userlib.ui.integral

import androidx.lifecycle.MutableLiveData
import com.valrizo.common.bean.Result
import com.valrizo.common.net.NetWorkManager
import com.valrizo.common.net.RxNetObserver
import com.valrizo.common.net.RxSchedulersHelper
import com.valrizo.userlib.api.UserService
import com.valrizo.userlib.bean.Point
import com.google.gson.Gson
import io.reactivex.disposables.CompositeDisposable
import okhttp3.MediaType
import okhttp3.RequestBody

class IntegralDataSource {

    var dis = CompositeDisposable()

    /**
     * Each call builds a new observer and request; the body for page 2 is
     * {"pageIndex":2,"pageSize":10}, so the page size is fixed at ten. The subscription's
     * disposable, when present, goes into dis, which IntegralViewModel clears.
     */
    fun getPointRecords(pageIndex: Int): MutableLiveData<Result<List<Point>>> = RxNetObserver<List<Point>>().apply {
        val params = HashMap<String, Any>().apply {
            this["pageIndex"] = pageIndex
            this["pageSize"] = 10
        }
        val body =
            RequestBody.create(MediaType.parse("application/json"), Gson().toJson(params))
        NetWorkManager.getService(UserService::class.java)
            .getPointRecords(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(this)
        disposable?.let {
            dis.add(it)
        }
    }.get()
}
