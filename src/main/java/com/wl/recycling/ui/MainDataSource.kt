/*
 * Sends the main screen's order, rider-location, nearby-equipment and push-registration requests
 * through MainService and hands each result back as LiveData. Every method follows the same path.
 * It puts the parameters in a map, serializes the map with Gson into a JSON request body, calls
 * the service, applies RxSchedulersHelper.io_main_OT, subscribes a fresh observer, keeps that
 * observer's Disposable in dis, and returns the observer's LiveData. All subscriptions share dis,
 * so disposing it stops every request still tracked there at once.
 */
package com.wl.recycling.ui

import androidx.lifecycle.MutableLiveData
import com.valrizo.common.bean.Result
import com.valrizo.common.net.NetWorkManager
import com.valrizo.common.net.RxNetObserver
import com.valrizo.common.net.RxNetObserverString
import com.valrizo.common.net.RxSchedulersHelper
import com.google.gson.Gson
import com.wl.recycling.api.MainService
import io.reactivex.disposables.CompositeDisposable
import okhttp3.MediaType
import okhttp3.RequestBody

class MainDataSource {

    /**
     * Holds the Disposable of every request this instance starts, so they can be disposed
     * together.
     */
    var dis = CompositeDisposable()

    fun createOrder(id: String): MutableLiveData<Result<String>> {
        val map = HashMap<String, Any>()
        map["addressId"] = id
        // For an id of "42" the body is {"addressId":"42"}, sent with content type
        // application/json.
        val requestBody = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))

        val observer = RxNetObserverString()
        NetWorkManager.getService(MainService::class.java)
                .createOrder(requestBody)
                .compose(RxSchedulersHelper.io_main_OT())
                .subscribe(observer)
        // RxJava calls onSubscribe inside subscribe, so the observer has already had its chance to
        // store a Disposable by this point. A null one is simply not tracked.
        observer.disposable?.run { dis.add(this) }
        return observer.get()
    }

    fun getOrderDetail(id: String): MutableLiveData<Result<String>> {
        val map = HashMap<String, Any>()
        // Order detail, cancel and rider location all send the key id, not addressId.
        map["id"] = id
        val requestBody = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))

        val observer = RxNetObserverString()
        NetWorkManager.getService(MainService::class.java)
                .getOrderDetail(requestBody)
                .compose(RxSchedulersHelper.io_main_OT())
                .subscribe(observer)
        observer.disposable?.run { dis.add(this) }
        return observer.get()
    }

    fun cancelOrder(id: String): MutableLiveData<Result<String>> {
        val map = HashMap<String, Any>()
        map["id"] = id
        val requestBody = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))

        val observer = RxNetObserverString()
        NetWorkManager.getService(MainService::class.java)
                .cancelOrder(requestBody)
                .compose(RxSchedulersHelper.io_main_OT())
                .subscribe(observer)
        observer.disposable?.run { dis.add(this) }
        return observer.get()
    }

    /**
     * No request body is built here, because the service call takes no arguments.
     */
    fun getCurrOrder(): MutableLiveData<Result<String>> {
        val observer = RxNetObserverString()
        NetWorkManager.getService(MainService::class.java)
                .getCurrOrder()
                .compose(RxSchedulersHelper.io_main_OT())
                .subscribe(observer)
        observer.disposable?.run { dis.add(this) }
        return observer.get()
    }

    /**
     * A null ID is accepted. Under Gson's default settings null map values are left out, so the
     * body is then {}. This method uses RxNetObserver<Any>, so the result type is Result<Any>
     * rather than Result<String>.
     */
    fun updateRegistrationId(registrationID: String?): MutableLiveData<Result<Any>> {
        val map = HashMap<String, Any?>()
        map["registrationId"] = registrationID
        val requestBody = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))

        val observer = RxNetObserver<Any>()
        NetWorkManager.getService(MainService::class.java)
                .updateRegistrationId(requestBody)
                .compose(RxSchedulersHelper.io_main_OT())
                .subscribe(observer)
        observer.disposable?.run { dis.add(this) }
        return observer.get()
    }

    fun getRiderLocation(riderId: String): MutableLiveData<Result<String>> {
        val map = HashMap<String, Any>()
        map["id"] = riderId
        val requestBody = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))

        val observer = RxNetObserverString()
        NetWorkManager.getService(MainService::class.java)
                .getRiderLocation(requestBody)
                .compose(RxSchedulersHelper.io_main_OT())
                .subscribe(observer)
        observer.disposable?.run { dis.add(this) }
        return observer.get()
    }

    fun getNearbyEquipment(latitude: Double, longitude: Double): MutableLiveData<Result<String>> {
        val map = HashMap<String, Any>()
        // Gson writes Doubles as JSON numbers. For example, latitude 31.2 and longitude 121.5 give
        // {"longitude":121.5,"latitude":31.2}, although HashMap order may vary, which JSON
        // ignores.
        map["longitude"] = longitude
        map["latitude"] = latitude
        val requestBody = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))

        val observer = RxNetObserverString()
        NetWorkManager.getService(MainService::class.java)
                .getNearbyEquipment(requestBody)
                .compose(RxSchedulersHelper.io_main_OT())
                .subscribe(observer)
        observer.disposable?.run { dis.add(this) }
        return observer.get()
    }

}
