package com.valrizo.common

import com.valrizo.common.bean.HttpResult
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface CommonService {
    /** Stores the file; data is its path on the server, relative to Constant.HOST. */
    @Multipart
    @POST("SystemCommon/UploadFile")
    fun uploadFile(@Part file: MultipartBody.Part): Observable<HttpResult<Any>>
}
