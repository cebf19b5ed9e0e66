package com.melteno.pvops.agent

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** bankClient 的超时与重试设置。 */
internal val bankClientSetup: OkHttpClient.Builder.() -> Unit = {
    connectTimeout(15, TimeUnit.SECONDS)
    readTimeout(120, TimeUnit.SECONDS)
    writeTimeout(60, TimeUnit.SECONDS)
    callTimeout(130, TimeUnit.SECONDS)
    retryOnConnectionFailure(true)
}
