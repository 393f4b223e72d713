/*
 * Builds JSON request bodies for the register and SMS-code calls and sends each through the
 * UserService obtained from NetWorkManager, with an RxNetObserver subscribed after
 * RxSchedulersHelper sets the threads. Each method returns the observer's LiveData at once, and
 * the result arrives on it later. Any subscription the observer exposes goes into the shared dis
 * container, which RegisterViewModel clears in onCleared.
 */
package com.valrizo.userlib.ui.register

import androidx.lifecycle.MutableLiveData
import com.valrizo.common.bean.Result
import com.valrizo.common.net.NetWorkManager
import com.valrizo.common.net.RxNetObserver
import com.valrizo.common.net.RxSchedulersHelper
import com.valrizo.userlib.api.UserService
import com.google.gson.Gson
import io.reactivex.disposables.CompositeDisposable
import okhttp3.MediaType
import okhttp3.RequestBody

class RegisterDataSource {

    /**
     * Shared by both requests, so clearing it disposes every pending subscription added below.
     */
    var dis = CompositeDisposable()


    fun register(phone: String, password: String, code: String): MutableLiveData<Result<Any>> {
        val params = HashMap<String, String>()
        params["phoneNumber"] = phone
        params["smsCode"] = code
        params["password"] = password
        // The three fields are serialized as one flat JSON object and sent with content type
        // application/json.
        val json = Gson().toJson(params)
        val body = RequestBody.create(MediaType.parse("application/json"), json)
        val result = RxNetObserver<Any>()
        NetWorkManager.getService(UserService::class.java).register(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(result)
        // The disposable is tracked only when the observer holds one after subscribing; otherwise
        // nothing is added.
        result.disposable?.apply {
            dis.add(this)
        }
        return result.get()
    }


    fun getSmsCode(phone: String): MutableLiveData<Result<Any>> {
        val params = HashMap<String, String>()
        params["phoneNumber"] = phone
        val json = Gson().toJson(params)
        val body = RequestBody.create(MediaType.parse("application/json"), json)
        val result = RxNetObserver<Any>()
        NetWorkManager.getService(UserService::class.java).getSmsCode(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(result)
        result.disposable?.apply {
            dis.add(this)
        }
        return result.get()
    }

}
