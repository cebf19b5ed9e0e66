/*
 * Sets OkHttp timeouts and retry on connection failure for a client builder.
 */
package com.melteno.pvops.agent

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal val okHttpTodoClientConfig: (OkHttpClient.Builder.() -> Unit) = {
    connectTimeout(15, TimeUnit.SECONDS)
    readTimeout(120, TimeUnit.SECONDS)
    writeTimeout(30, TimeUnit.SECONDS)
    callTimeout(130, TimeUnit.SECONDS)
    retryOnConnectionFailure(true)
}
