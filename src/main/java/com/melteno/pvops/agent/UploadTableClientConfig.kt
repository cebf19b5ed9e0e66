/*
 * OkHttp builder settings for table uploads: a 15 s connect, 300 s read and write, and a 320 s
 * limit on the whole call.
 */
package com.melteno.pvops.agent

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal val UploadTableClientConfig: OkHttpClient.Builder.() -> Unit = {
    connectTimeout(15, TimeUnit.SECONDS)
    readTimeout(300, TimeUnit.SECONDS)
    writeTimeout(300, TimeUnit.SECONDS)
    callTimeout(320, TimeUnit.SECONDS)
    retryOnConnectionFailure(true)
}
