/*
 * Builds JSON request bodies for the violation list and detail endpoints and starts the network
 * calls. Both methods follow the same path: parameters go into an ArrayMap, Gson serializes them,
 * the UserService call passes through RxSchedulersHelper, and the observer's disposable is
 * collected in dis. Each method returns the LiveData obtained from its observer.
 */
package com.valrizo.userlib.ui.violation

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.valrizo.common.bean.Result
import com.valrizo.common.net.NetWorkManager
import com.valrizo.common.net.RxNetObserverString
import com.valrizo.common.net.RxSchedulersHelper
import com.valrizo.userlib.api.UserService
import com.google.gson.Gson
import io.reactivex.disposables.CompositeDisposable
import okhttp3.MediaType
import okhttp3.RequestBody

class ViolationDataSource {

    var dis: CompositeDisposable = CompositeDisposable()

    fun getErrorPutList(pageIndex: Int): MutableLiveData<Result<String>> {
        val params = ArrayMap<String, Any>()
        params["pageIndex"] = pageIndex
        // The page size is fixed at 10 for every list request; only pageIndex changes between
        // calls.
        params["pageSize"] = 10
        val body =
            RequestBody.create(MediaType.parse("application/json"), Gson().toJson(params))
        val observer = RxNetObserverString()
        NetWorkManager.getService(UserService::class.java)
            .getErrorPutList(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        // The disposable is tracked only when the observer exposes a non-null one after subscribe;
        // otherwise nothing is added to dis.
        observer.disposable?.let {
            dis.add(it)
        }
        // Returned right after subscribing, so callers must observe it to receive the Result.
        return observer.get()
    }

    fun getErrorPutDetail(id: String): MutableLiveData<Result<String>> {
        val params = ArrayMap<String, Any>()
        params["id"] = id
        val body =
            RequestBody.create(MediaType.parse("application/json"), Gson().toJson(params))
        val observer = RxNetObserverString()
        NetWorkManager.getService(UserService::class.java)
            .getErrorPutDetail(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        observer.disposable?.let {
            dis.add(it)
        }
        return observer.get()
    }

}
