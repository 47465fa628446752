// Stand-in for the maker's com.fenrorex.universal.http.HttpModel: Retrofit with Gson and RxJava 2, OkHttp with logging.
package com.fenrorex.universal.http

import com.fenrorex.logger.Logger
import com.fenrorex.universal.gson.GsonFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object HttpModel {
    fun getRetrofitAsGsonAndRxJava(baseUrl: String, client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(GsonFactory.gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    fun getOkHttpClientAsDebug(): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { Logger.d(it) })
            .setLevel(HttpLoggingInterceptor.Level.BODY))
        .build()
}
