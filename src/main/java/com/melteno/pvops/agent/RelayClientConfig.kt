package com.melteno.pvops.agent

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/** Timeouts applied to the relay HTTP client. */
private val relayClientConfig: (OkHttpClient.Builder) -> Unit = {
    it.connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
}
