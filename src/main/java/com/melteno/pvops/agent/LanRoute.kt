/*
 * Chooses between a LAN address and the configured remote address, for both the WebView frontend
 * and the API. LAN addresses come from explicit prefs first, then from a private-LAN host taken
 * from the PC IP pref on fixed ports; the backend can also fall back to the frontend's origin.
 * refresh pings /health on the candidates and stores the result with a time-to-live in two
 * volatile fields that every caller shares. lanReachable reuses that result until it expires,
 * while lanPreferredCached and the effective* methods by default only read it, so they return
 * remote until some probe has run.
 */
package com.melteno.pvops.agent

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** 选择 LAN 或远程：有局域网地址就尝试访问；不可达时自动走远程并缓存结果。 */
object LanRoute {
    /**
     * A success is trusted for 45 s and a failure for 12 s, so a LAN that is down gets retried
     * sooner than a working one is rechecked.
     */
    private const val TTL_OK_MS = 45_000L
    private const val TTL_FAIL_MS = 12_000L

    /** 局域网前端静态页端口。 */
    private const val FRONTEND_PORT = 5174

    /** 局域网 API 端口（不经 frp）。 */
    private const val BACKEND_PORT = 8800

    /**
     * A cacheUntilMs of 0 means no refresh or markLanDown has run yet, and lanPreferredCached
     * treats that as not preferred.
     */
    @Volatile private var cacheLanOk: Boolean = false
    @Volatile private var cacheUntilMs: Long = 0L

    /**
     * The whole call is capped at 500 ms so a dead host stalls a probe only briefly. Redirects are
     * not followed, so a 3xx reply is not isSuccessful and does not count as healthy.
     */
    private val probeClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(350, TimeUnit.MILLISECONDS)
            .readTimeout(400, TimeUnit.MILLISECONDS)
            .callTimeout(500, TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .build()
    }

    /**
     * 局域网前端 Shell（WebView）：`/agent` 页面。
     */
    fun resolveLanFrontend(context: Context): String {
        Prefs.lanFrontendUrl(context).trimEnd().ifBlank { null }?.let { return it }
        Prefs.pcIp(context).substringBefore(":").trim()
            .takeIf { it.isNotBlank() && ApiClient.isPrivateLanHost(it) }
            ?.let { return "http://$it:$FRONTEND_PORT/agent" }
        return ""
    }

    /** 从前端地址去掉 `/agent` 路径，得到源地址。 */
    private fun frontendOrigin(frontendUrl: String): String {
        val trimmed = frontendUrl.trimEnd()
        val origin = if (trimmed.endsWith("/agent")) {
            trimmed.removeSuffix("/agent")
        } else {
            trimmed.substringBefore("/agent").ifBlank { trimmed }
        }
        return origin.trimEnd()
    }

    /**
     * 局域网 API 根地址（APK 直连优先，不经 frp）。
     */
    fun resolveLanBackend(context: Context): String {
        // The order is: explicit backend pref, then the PC IP on port 8800, then the origin of the
        // LAN frontend.
        Prefs.lanBackendUrl(context).trimEnd().ifBlank { null }?.let { return it }
        Prefs.pcIp(context).substringBefore(":").trim()
            .takeIf { it.isNotBlank() && ApiClient.isPrivateLanHost(it) }
            ?.let { return "http://$it:$BACKEND_PORT" }
        val lanShell = resolveLanFrontend(context)
        if (lanShell.isNotBlank()) return frontendOrigin(lanShell)
        return ""
    }

    /** 探测局域网地址是否可达，并缓存结果。 */
    fun refresh(context: Context): Boolean {
        val shell = resolveLanFrontend(context)
        val backend = resolveLanBackend(context)
        // With nothing to probe, a failure is recorded with the short TTL so the state is the same
        // as after a failed probe.
        if (shell.isBlank() && backend.isBlank()) {
            cacheLanOk = false
            cacheUntilMs = System.currentTimeMillis() + TTL_FAIL_MS
            return false
        }
        // The set removes the duplicate when the backend equals the frontend origin. any stops at
        // the first healthy candidate, so the worst case is about 500 ms per candidate.
        val candidates = buildSet {
            if (backend.isNotBlank()) add(backend.trimEnd())
            if (shell.isNotBlank()) add(frontendOrigin(shell))
        }
        val ok = candidates.any { base -> pingHealth(base) }
        cacheLanOk = ok
        cacheUntilMs = System.currentTimeMillis() + if (ok) TTL_OK_MS else TTL_FAIL_MS
        return ok
    }

    /**
     * This makes a synchronous network request whenever the cache has expired. Otherwise it
     * returns the cached result.
     */
    fun lanReachable(context: Context): Boolean {
        if (System.currentTimeMillis() < cacheUntilMs) return cacheLanOk
        return refresh(context)
    }

    /** 仅读内存缓存，不做网络探测。 */
    fun lanPreferredCached(context: Context): Boolean {
        // This never probes and ignores expiry: after the TTL passes it still returns the last
        // stored result.
        if (resolveLanFrontend(context).isBlank() && resolveLanBackend(context).isBlank()) return false
        if (cacheUntilMs == 0L) return false
        return cacheLanOk
    }

    /**
     * Forces the failure state, so calls that read the cache return remote until TTL_FAIL_MS has
     * passed.
     */
    fun markLanDown() {
        cacheLanOk = false
        cacheUntilMs = System.currentTimeMillis() + TTL_FAIL_MS
    }

    /**
     * Only the LAN frontend is compared. A URL on the LAN backend address is not matched here
     * unless TrustedFrontendUrl treats it as the same origin.
     */
    fun isLanUrl(context: Context, url: String): Boolean {
        val frOrigin = resolveLanFrontend(context)
        return frOrigin.isNotBlank() &&
            url.isNotBlank() &&
            TrustedFrontendUrl.isSameOrigin(frOrigin, url)
    }

    /**
     * 唯一前端入口：
     * - 局域网可达：内嵌 WebView（`:5174/agent`）；
     * - 局域网不可达或未配置：远程前端地址。
     *
     * @param probeIfStale 为 true 时缓存过期则做一次真实可达探测；
     *   默认 false，只读缓存。
     */
    fun effectiveFrontendUrl(context: Context, probeIfStale: Boolean = false): String {
        val lan = resolveLanFrontend(context)
        val remote = Prefs.frontendUrl(context).trimEnd()
        if (lan.isBlank()) return remote
        // Without probeIfStale this never touches the network. It falls back to remote when there
        // is no cached success yet.
        val lanOk = if (probeIfStale) lanReachable(context) else lanPreferredCached(context)
        return if (lanOk) lan else remote
    }

    /** APK 实际请求 API 的根地址（局域网优先不经 frp）。 */
    fun effectiveBackendUrl(context: Context, probeIfStale: Boolean = false): String {
        val lan = resolveLanBackend(context)
        val remote = Prefs.backendUrl(context).trimEnd()
        if (lan.isBlank()) return remote
        // Uses the same shared cache as the frontend, so a single probe result decides both URLs.
        val lanOk = if (probeIfStale) lanReachable(context) else lanPreferredCached(context)
        return if (lanOk) lan else remote
    }

    /**
     * WebView shouldOverrideUrlLoading：允许任一已配置的 LAN 或 Remote 前端源。
     */
    fun isTrustedShellUrl(context: Context, url: String): Boolean =
        TrustedFrontendUrl.isAmong(
            listOf(Prefs.frontendUrl(context), resolveLanFrontend(context)),
            url,
        )

    /**
     * Any exception, such as a timeout, a DNS failure or a malformed URL, counts as unreachable.
     * use closes the response.
     */
    private fun pingHealth(base: String): Boolean {
        val url = "${base.trimEnd('/')}/health"
        return try {
            probeClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                response.isSuccessful
            }
        } catch (_: Exception) {
            false
        }
    }
}
