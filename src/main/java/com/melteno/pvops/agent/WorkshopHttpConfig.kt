/*
 * Sets connect, read and write timeouts of 12, 20 and 20 seconds on an OkHttp builder passed in.
 */
package com.melteno.pvops.agent

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal object WorkshopHttpConfig {
    operator fun invoke(builder: OkHttpClient.Builder) {
        builder.connectTimeout(12, TimeUnit.SECONDS)
        builder.readTimeout(20, TimeUnit.SECONDS)
        builder.writeTimeout(20, TimeUnit.SECONDS)
    }
}
