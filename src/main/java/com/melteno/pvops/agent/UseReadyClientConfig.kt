/*
 * OkHttp builder settings that give up quickly: a 2 s connect and write, and at most 3 s for the
 * whole call.
 */
package com.melteno.pvops.agent

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal val UseReadyClientConfig: OkHttpClient.Builder.() -> Unit = {
    connectTimeout(2, TimeUnit.SECONDS)
    readTimeout(3, TimeUnit.SECONDS)
    writeTimeout(2, TimeUnit.SECONDS)
    callTimeout(3, TimeUnit.SECONDS)
}
