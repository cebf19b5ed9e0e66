/*
 * Applies the workspace HTTP timeouts to an OkHttp builder. Because it is a (Builder) -> Unit
 * function object, it can be passed as a builder configurator.
 */
package com.melteno.pvops.agent

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/** 工作台 HTTP 超时 */
internal object WorkshopHttpConfig : (OkHttpClient.Builder) -> Unit {
    override fun invoke(http: OkHttpClient.Builder) {
        // The 180 s call timeout bounds the entire call, including connect, write and read.
        http.connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .callTimeout(180, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
    }
}
