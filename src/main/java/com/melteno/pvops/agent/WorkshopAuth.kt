/*
 * Holds the agent token, pairing PIN and bound phone number in process-wide volatile fields and
 * turns them into HTTP headers for OkHttp requests. attach keeps the application context and loads
 * all three values from Prefs through hydrate. remember trims the values, passes the phone through
 * PhoneBindLogic.normalize, and can also be called on its own to update any of them. headers,
 * apply and interceptor each emit only the non-blank values. The interceptor reads the fields when
 * each request runs, so a later remember affects requests sent after it.
 */
package com.melteno.pvops.agent

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Request

/**
 * 进程内鉴权三件套：
 * - X-Agent-Token
 * - X-Pair-Pin
 * - X-Bound-Phone：本手机绑定的手机号（规范化后）
 */
object WorkshopAuth {

    /**
     * Holds the application context rather than the caller's, so hydrate() with no argument can
     * reload the values later.
     */
    @Volatile private var app: Context? = null

    @Volatile
    var token: String = ""
        private set

    @Volatile
    var pin: String = ""
        private set

    @Volatile
    var phone: String = ""
        private set

    fun attach(context: Context) {
        app = context.applicationContext
        hydrate(context)
    }

    fun hydrate(context: Context? = app) {
        // Before attach has run, app is null, so hydrate() returns without touching the fields.
        val c = context ?: return
        remember(
            token = Prefs.agentToken(c),
            pin = Prefs.pairPin(c),
            phone = Prefs.bindPhone(c)
        )
    }

    /**
     * Each default is the current value, so remember(pin = "1234") replaces only the PIN and
     * re-trims and re-normalizes the other two.
     */
    fun remember(token: String = this.token, pin: String = this.pin, phone: String = this.phone) {
        this.token = token.trim()
        this.pin = pin.trim()
        this.phone = PhoneBindLogic.normalize(phone)
    }

    fun headers(): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        if (token.isNotBlank()) out["X-Agent-Token"] = token
        if (pin.isNotBlank()) out["X-Pair-Pin"] = pin
        if (phone.isNotBlank()) out["X-Bound-Phone"] = phone
        return out
    }

    fun apply(builder: Request.Builder): Request.Builder {
        if (token.isNotBlank()) builder.header("X-Agent-Token", token)
        if (pin.isNotBlank()) builder.header("X-Pair-Pin", pin)
        if (phone.isNotBlank()) builder.header("X-Bound-Phone", phone)
        return builder
    }

    fun interceptor(): Interceptor = Interceptor { chain ->
        val request = chain.request()
        val builder = request.newBuilder()
        // Only fill in headers the request doesn't already carry
        if (request.header("X-Agent-Token").isNullOrBlank() && token.isNotBlank()) {
            builder.header("X-Agent-Token", token)
        }
        if (request.header("X-Pair-Pin").isNullOrBlank() && pin.isNotBlank()) {
            builder.header("X-Pair-Pin", pin)
        }
        if (request.header("X-Bound-Phone").isNullOrBlank() && phone.isNotBlank()) {
            builder.header("X-Bound-Phone", phone)
        }
        chain.proceed(builder.build())
    }
}
