package com.melteno.pvops.agent

/** 搜索通道:15s 连接 / 60s 读 / 30s 写 / 70s 整体超时,连接失败时重试。 */
val SearchClientConfig: okhttp3.OkHttpClient.Builder.() -> Unit = {
    connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
    readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
    writeTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
    callTimeout(70, java.util.concurrent.TimeUnit.SECONDS)
    retryOnConnectionFailure(true)
}
