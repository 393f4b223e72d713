/*
 * Sends the user login calls to UserService. Each method serializes its parameters to a JSON
 * request body with Gson, subscribes an observer to the composed call, keeps the observer's
 * disposable in dis, and hands back the observer's LiveData for the caller to watch. All four
 * methods share dis, so clearing it would dispose every request tracked there.
 */
package com.valrizo.userlib.ui.login

import androidx.lifecycle.MutableLiveData
import com.valrizo.common.bean.Result
import com.valrizo.common.net.NetWorkManager
import com.valrizo.common.net.RxNetObserver
import com.valrizo.common.net.RxNetObserverString
import com.valrizo.common.net.RxSchedulersHelper
import com.valrizo.userlib.api.UserService
import com.valrizo.userlib.bean.UserInfo
import com.valrizo.userlib.bean.WxInfo
import com.google.gson.Gson
import io.reactivex.disposables.CompositeDisposable
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Class that handles authentication w/ login credentials and retrieves user information.
 */
class LoginDataSource {

    /**
     * Collects the disposable of every request started here; within this class entries are only
     * added, never removed.
     */
    var dis = CompositeDisposable()

    fun login(
        phone: String,
        password: String
    ): MutableLiveData<Result<UserInfo>> {
        val observer = RxNetObserver<UserInfo>()
        val paramsMap = HashMap<String, Any>()
        paramsMap["phoneNumber"] = phone
        paramsMap["password"] = password
        // Gson writes the map as a JSON object such as {"password":p,"phoneNumber":n}; key order
        // follows HashMap iteration, not insertion.
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(paramsMap)
        )
        NetWorkManager.getService(UserService::class.java)
            .login(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        // The disposable may still be null when read here, so only a non-null one is tracked.
        val d = observer.disposable
        if (d != null) {
            dis.add(d)
        }
        // The caller gets the observer's LiveData rather than a finished result.
        return observer.get()
    }

    fun loginByThird(
        thirdId: String,
        type: Int
    ): MutableLiveData<Result<String>> {
        val observer = RxNetObserverString()
        val paramsMap = HashMap<String, Any>()
        // type goes out as a JSON number and thirdId as the given string.
        paramsMap["type"] = type
        paramsMap["thirdId"] = thirdId
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(paramsMap)
        )
        NetWorkManager.getService(UserService::class.java)
            .loginByThird(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        val d = observer.disposable
        if (d != null) {
            dis.add(d)
        }
        return observer.get()

    }

    /**
     * Takes no parameters and sends no request body, unlike the other three calls.
     */
    fun getAliAuthInfo(): MutableLiveData<Result<String>> {
        val observer = RxNetObserverString()
        NetWorkManager.getService(UserService::class.java)
            .getAliAuthInfo()
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        val d = observer.disposable
        if (d != null) {
            dis.add(d)
        }
        return observer.get()
    }

    fun getWxUserInfo(authCode: String): MutableLiveData<Result<WxInfo>> {
        val paramsMap = HashMap<String, Any>()
        paramsMap["code"] = authCode
        // Alongside the auth code, a fixed userType of 0 is always sent.
        paramsMap["userType"] = 0
        val observer = RxNetObserver<WxInfo>()
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(paramsMap)
        )
        NetWorkManager.getService(UserService::class.java)
            .getWXUserInfo(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        val d = observer.disposable
        if (d != null) {
            dis.add(d)
        }
        return observer.get()
    }


}
