/*
 * Sends the user-account requests for phone login, SMS codes, first password setup, third-party
 * login and binding, and Wx or Ali profile lookups. Each method builds a JSON body with Gson,
 * calls the matching UserService endpoint from NetWorkManager, and applies the RxSchedulersHelper
 * transformer. It then subscribes a fresh observer, adds that observer's disposable to the shared
 * dis container, and returns the observer's LiveData. Results come back later through that
 * LiveData, not as direct return values.
 */
package com.valrizo.userlib.ui.bind

import androidx.lifecycle.MutableLiveData

import com.valrizo.common.bean.Result
import com.valrizo.common.net.NetWorkManager
import com.valrizo.common.net.RxNetObserver
import com.valrizo.common.net.RxNetObserverString
import com.valrizo.common.net.RxSchedulersHelper
import com.valrizo.userlib.api.UserService
import com.valrizo.userlib.bean.AliInfo
import com.valrizo.userlib.bean.UserInfo
import com.valrizo.userlib.bean.WxInfo
import com.google.gson.Gson
import com.orhanobut.logger.Logger

import io.reactivex.disposables.CompositeDisposable

import okhttp3.MediaType
import okhttp3.RequestBody

class FastLoginDataSource {
    /**
     * Gathers the subscription of every request made through this instance, so one dispose or
     * clear on it cancels them all together; because it is a var, replacing it loses track of the
     * older subscriptions.
     */
    var dis = CompositeDisposable()
    fun login(phone: String, code: String): MutableLiveData<Result<UserInfo>> {
        val map = HashMap<String, Any>()
        map["phoneNumber"] = phone
        map["smsCode"] = code
        // Example: phone "555" and code "1234" serialize to
        // {"phoneNumber":"555","smsCode":"1234"}, though HashMap may put the keys in either order.
        val requestBody =
            RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))
        val observer = RxNetObserver<UserInfo>()
        NetWorkManager.getService(UserService::class.java).login(requestBody)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        // A request is tracked only when the observer exposes a non-null disposable; if it is
        // null, nothing is added and that request cannot be cancelled through dis.
        observer.disposable?.apply {
            dis.add(this)
        }
        // This LiveData is handed back before the response arrives, so callers must observe it to
        // get the Result.
        return observer.get()
    }

    fun getSmsCode(phone: String): MutableLiveData<Result<Any>> {
        val map = HashMap<String, Any>()
        map["phoneNumber"] = phone
        val requestBody =
            RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))
        val observer = RxNetObserver<Any>()
        NetWorkManager.getService(UserService::class.java).getSmsCode(requestBody)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        observer.disposable?.apply {
            dis.add(this)
        }
        return observer.get()
    }

    /**
     * The caller's map is serialized unchanged, so its keys and values must already be in the
     * shape bindSetPassword expects.
     */
    fun firstSetPassword(map: HashMap<String, Any>): MutableLiveData<Result<Any>> {
        val requestBody =
            RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))
        val observer = RxNetObserver<Any>()
        NetWorkManager.getService(UserService::class.java).bindSetPassword(requestBody)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        observer.disposable?.apply {
            dis.add(this)
        }
        return observer.get()
    }

    /**
     * RxNetObserverString yields Result<String> instead of a typed bean; type goes out as a JSON
     * number, the same field in which binding sends 0 for Wx and 1 for Ali.
     */
    fun loginByThird(thirdId: String, type: Int): MutableLiveData<Result<String>> {
        val obs = RxNetObserverString()
        val map = HashMap<String, Any>()
        map["type"] = type
        map["thirdId"] = thirdId
        val body =
            RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))
        NetWorkManager.getService(UserService::class.java).loginByThird(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(obs)
        obs.disposable?.apply {
            dis.add(this)
        }
        return obs.get()
    }

    fun binding(thirdInfo: Any?): MutableLiveData<Result<String>> {
        val map = HashMap<String, Any?>()
        // A null thirdInfo or any other type leaves the map empty, so the body sent is just "{}".
        when (thirdInfo) {
            is WxInfo -> {
                map["type"] = 0
                map["thirdId"] = thirdInfo.unionId
                map["wxOpenId"] = thirdInfo.openId
                map["nickName"] = thirdInfo.nickName
                map["headImage"] = thirdInfo.headimgurl
                map["gender"] = thirdInfo.sex
            }
            is AliInfo -> {
                map["type"] = 1
                map["thirdId"] = thirdInfo.openId
                map["nickName"] = thirdInfo.nickName
                map["headImage"] = thirdInfo.headImg
                map["gender"] = thirdInfo.gender
            }
        }
        val observer = RxNetObserverString()
        val json = Gson().toJson(map)
        // Logs the exact JSON body before it is sent, which helps when comparing Wx and Ali
        // bindings.
        Logger.json(json)
        val body =
            RequestBody.create(MediaType.parse("application/json"), json)
        NetWorkManager.getService(UserService::class.java).bindThirdInfo(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        observer.disposable?.apply {
            dis.add(this)
        }
        return observer.get()
    }

    /**
     * Unlike the other calls, this one sends no request body, and its endpoint takes no arguments.
     */
    fun getAliAuthInfo(): MutableLiveData<Result<String>> {
        val observer = RxNetObserverString()
        NetWorkManager.getService(UserService::class.java).getAliAuthInfo()
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        observer.disposable?.apply {
            dis.add(this)
        }
        return observer.get()
    }

    fun getAliUserInfo(authCode: String): MutableLiveData<Result<AliInfo>> {
        val map = HashMap<String, Any>()
        map["code"] = authCode
        // userType is fixed at 0 here and in getWxUserInfo; for example, authCode "abc" gives
        // {"code":"abc","userType":0}.
        map["userType"] = 0
        val observer = RxNetObserver<AliInfo>()
        val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))
        NetWorkManager.getService(UserService::class.java).getAliUserInfo(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        observer.disposable?.apply {
            dis.add(this)
        }
        return observer.get()
    }

    fun getWxUserInfo(authCode: String): MutableLiveData<Result<WxInfo>> {
        val map = HashMap<String, Any>()
        map["code"] = authCode
        map["userType"] = 0
        val observer = RxNetObserver<WxInfo>()
        val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))
        NetWorkManager.getService(UserService::class.java).getWXUserInfo(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        observer.disposable?.apply {
            dis.add(this)
        }
        return observer.get()
    }
}
