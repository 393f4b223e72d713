/*
 * Wraps the user-account network calls, each returning a MutableLiveData that carries the outcome
 * as a Result. Every request method follows one path: build the request (a JSON body made from a
 * HashMap by Gson, a multipart file part, or nothing), get the service interface from
 * NetWorkManager.getService, compose it with RxSchedulersHelper.io_main_OT(), and subscribe an
 * RxNetObserver or RxNetObserverString. The observer's disposable, when present, goes into the
 * shared dis container, so one instance accumulates every subscription it starts. The returned
 * LiveData comes from the observer's get(), so callers observe it for the response rather than
 * receiving a value directly.
 */
package com.valrizo.userlib.ui.info

import androidx.lifecycle.MutableLiveData

import com.valrizo.common.CommonService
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

import java.io.File
import java.util.HashMap

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class UserInfoDataSource() {

    /**
     * Shared by all request methods; clearing or disposing this CompositeDisposable cancels every
     * subscription added here, and it is the only handle callers get on these requests.
     */
    val dis = CompositeDisposable()

    /**
     * Unlike most methods here, this one sends no request body.
     */
    fun getUserInfo(): MutableLiveData<Result<UserInfo>> {
        val userInfo = RxNetObserver<UserInfo>()
        NetWorkManager.getService(UserService::class.java)
            .getUserInfo()
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(userInfo)
        // The disposable is added only if the observer exposes one after subscribe returns; a null
        // one leaves that request outside dis and not cancellable through it.
        userInfo.disposable?.let {
            dis.add(it)
        }
        return userInfo.get()
    }

    /**
     * Returns null without any network call when no file exists at path, e.g. a deleted or
     * mistyped path, so callers must handle null as well as a failed Result.
     */
    fun upload(path: String): MutableLiveData<Result<Any>>? {
        val picFile = File(path)
        if (picFile.exists()) {
            // The part is declared as image/jpg whatever the file's real format, and is sent under
            // the form field formFile with the file's own name.
            val file = RequestBody.create(
                MediaType.parse("image/jpg"),
                picFile
            )
            val filePart = MultipartBody.Part.createFormData(
                "formFile",
                picFile.getName(),
                file
            )
            val upLoad = RxNetObserver<Any>()
            val commonService = NetWorkManager.getService(CommonService::class.java)
            commonService.uploadFile(filePart)
                .compose(RxSchedulersHelper.io_main_OT())
                .subscribe(upLoad)
            upLoad.disposable?.let {
                dis.add(it)
            }
            return upLoad.get()
        }
        return null
    }

    fun updateUserInfo(
        nickname: String,
        headImage: String,
        realName: String
    ): MutableLiveData<Result<Any>> {
        // Values are typed Any?, but all three arguments are non-null strings, so each key always
        // appears in the JSON.
        val map = HashMap<String, Any?>()
        map["nickName"] = nickname
        map["headImage"] = headImage
        map["realName"] = realName

        // Gson turns the map into one JSON object such as
        // {"nickName":"a","headImage":"b","realName":"c"}; HashMap does not fix the key order.
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(map)
        )
        val update = RxNetObserver<Any>()
        val userService = NetWorkManager.getService(UserService::class.java)
        userService.updateUserInfo(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(update)
        update.disposable?.let {
            dis.add(it)
        }
        return update.get()

    }

    fun getSmsCode(phone: String): MutableLiveData<Result<Any>> {
        val hashMap = HashMap<String, Any>()
        // Only the phone number is sent; the caller gets a Result<Any> with no typed payload.
        hashMap["phoneNumber"] = phone
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(hashMap)
        )
        val sms = RxNetObserver<Any>()
        NetWorkManager.getService(UserService::class.java)
            .getSmsCode(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(sms)
        sms.disposable?.let {
            dis.add(it)
        }
        return sms.get()

    }

    fun changePassword(
        oldPwd: String,
        pwd: String,
        pwd2: String
    ): MutableLiveData<Result<Any>> {
        // Both new-password fields are sent exactly as given; nothing here checks that pwd and
        // pwd2 match.
        val hashMap = HashMap<String, Any>()
        hashMap["oldPassword"] = oldPwd
        hashMap["newPassword"] = pwd
        hashMap["newRePassword"] = pwd2
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(hashMap)
        )
        val pwdChange = RxNetObserver<Any>()
        NetWorkManager.getService(UserService::class.java)
            .changePassword(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(pwdChange)
        pwdChange.disposable?.let {
            dis.add(it)
        }
        return pwdChange.get()
    }

    fun changePhone(
        oldPhone: String,
        code: String,
        newPhone: String,
        code2: String
    ): MutableLiveData<Result<Any>> {
        // code is sent alongside oldPhone and code2 alongside newPhone, so callers must pass the
        // two codes in that order.
        val hashMap = HashMap<String, Any>()
        hashMap["oldPhoneNumber"] = oldPhone
        hashMap["oldCode"] = code
        hashMap["newPhoneNumber"] = newPhone
        hashMap["newCode"] = code2
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(hashMap)
        )
        val phoneChange = RxNetObserver<Any>()
        NetWorkManager.getService(UserService::class.java)
            .changePhone(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(phoneChange)
        phoneChange.disposable?.let {
            dis.add(it)
        }
        return phoneChange.get()
    }


    fun getAliAuthInfo(): MutableLiveData<Result<String>> {
        // RxNetObserverString is used here because this call's result is exposed as a String
        // rather than a bean.
        val auth = RxNetObserverString()
        NetWorkManager.getService(UserService::class.java)
            .getAliAuthInfo()
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(auth)
        auth.disposable?.let {
            dis.add(it)
        }
        return auth.get()
    }

    fun getWxUserInfo(authCode: String): MutableLiveData<Result<WxInfo>> {
        val hashMap = HashMap<String, Any>()
        hashMap["code"] = authCode
        // userType is always sent as the number 0, so the body reads like
        // {"code":"…","userType":0}.
        hashMap["userType"] = 0

        val wxInfo = RxNetObserver<WxInfo>()
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(hashMap)
        )

        val userService = NetWorkManager.getService(UserService::class.java)
        userService.getWXUserInfo(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(wxInfo)
        wxInfo.disposable?.let {
            dis.add(it)
        }
        return wxInfo.get()
    }


    /**
     * imageUrl goes under faceImgUrl and faceImage under faceImage; both are strings, so swapped
     * arguments would compile and send the wrong fields.
     */
    fun faceEntry(imageUrl: String, faceImage: String): MutableLiveData<Result<String>> {
        val hashMap = HashMap<String, Any>()
        hashMap["faceImgUrl"] = imageUrl
        hashMap["faceImage"] = faceImage
        val faceInfo = RxNetObserverString()
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(hashMap)
        )

        val userService = NetWorkManager.getService(UserService::class.java)
        userService.faceEntry(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(faceInfo)
        faceInfo.disposable?.let {
            dis.add(it)
        }
        return faceInfo.get()
    }


}
