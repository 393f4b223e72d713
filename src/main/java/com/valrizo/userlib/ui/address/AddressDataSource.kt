/*
 * Sends the address list, update and delete requests as JSON bodies through the user service and
 * hands back LiveData obtained from the subscribed observer. Each subscription's disposable, when
 * set, is kept in dis so that the owning view model can cancel all pending requests at once.
 */
package com.valrizo.userlib.ui.address

import androidx.lifecycle.MutableLiveData

import com.valrizo.common.bean.Result
import com.valrizo.common.net.NetWorkManager
import com.valrizo.common.net.RxNetObserver
import com.valrizo.common.net.RxNetObserverString
import com.valrizo.common.net.RxSchedulersHelper
import com.valrizo.userlib.api.UserService
import com.valrizo.userlib.bean.AddressEdit
import com.google.gson.Gson

import io.reactivex.disposables.CompositeDisposable

import okhttp3.MediaType
import okhttp3.RequestBody

class AddressDataSource {
    var dis: CompositeDisposable = CompositeDisposable()
    /**
     * Always asks for the first page of 20 items. keyWord is added to the body only when it is
     * non-null, and the body's type field is fixed at 0 whatever type is passed.
     */
    fun getAddressList(keyWord: String? = null, type: Int? = 0): MutableLiveData<Result<String>> {
        val map = HashMap<String, Any>()
        map["type"] = 0  //0 列表 1 找默认 2 找最近到访
        map["pageIndex"] = 1
        map["pageSize"] = 20
        keyWord?.let { map["keyWord"] = it }
        val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))
        val observer = RxNetObserverString()
        NetWorkManager.getService(UserService::class.java)
                .getAddressList(body)
                .compose(RxSchedulersHelper.io_main_OT())
                .subscribe(observer)
        observer.disposable?.let { dis.add(it) }
        return observer.get()
    }

    /**
     * The AddressEdit is serialized whole by Gson, so its field names become the JSON keys sent.
     */
    fun updateAddress(addressEdit: AddressEdit): MutableLiveData<Result<Any>> {
        val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(addressEdit))
        val observer = RxNetObserver<Any>()
        NetWorkManager.getService(UserService::class.java)
                .updateAddress(body)
                .compose(RxSchedulersHelper.io_main_OT())
                .subscribe(observer)
        observer.disposable?.let { dis.add(it) }
        return observer.get()
    }

    /**
     * The body carries only the id, as {"id": id}.
     */
    fun deleteAddress(id: String): MutableLiveData<Result<Any>> {
        val map = HashMap<String, Any>()
        map["id"] = id
        val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))

        val observer = RxNetObserver<Any>()
        NetWorkManager.getService(UserService::class.java)
                .deleteAddress(body)
                .compose(RxSchedulersHelper.io_main_OT())
                .subscribe(observer)
        observer.disposable?.let { dis.add(it) }
        return observer.get()
    }
}
