package com.valrizo.common.net

import com.valrizo.common.app.Constant
import com.valrizo.common.cache.ACache
import com.valrizo.common.util.Utils
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object NetWorkManager {

    /** Sends the stored login token, as ACache under the cache dir holds it at the time of each request. */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = ACache.get(Utils.getApp().cacheDir).getAsString("token")
                val request = chain.request().newBuilder()
                if (!token.isNullOrEmpty()) request.header("token", token)
                chain.proceed(request.build())
            }
            .build()
    }

    // Scalars first, so Observable<String> endpoints get the raw body.
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(Constant.HOST)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    fun <T> getService(service: Class<T>): T = retrofit.create(service)

    fun getHttpClient(): OkHttpClient? = client
}
