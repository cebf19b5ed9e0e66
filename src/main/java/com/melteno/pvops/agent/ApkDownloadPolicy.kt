/*
 * Flags update download URLs to skip: a URL is rejected only when ApiClient.isPrivateLanHost
 * rejects its host and its effective port falls in 15174..15399.
 */
package com.melteno.pvops.agent

/** 应用更新下载地址筛选。 */
object ApkDownloadPolicy {

    /** 非内网主机且端口在 15174..15399 的隧道地址视为慢速，不用于下 APK。 */
    fun isSlowTunnelUrl(url: String): Boolean {
        val u = url.trim()
        if (u.isEmpty()) return false
        return try {
            val parsed = java.net.URI(u)
            val host = parsed.host ?: ""
            // Without an explicit port, https means 443 and anything else 80, both outside the
            // range.
            val port = when {
                parsed.port > 0 -> parsed.port
                u.startsWith("https", ignoreCase = true) -> 443
                else -> 80
            }
            if (ApiClient.isPrivateLanHost(host) || port !in 15174..15399) return false
            true
        } catch (_: Exception) {
            u.contains(":15174") || u.contains(":15175")
        }
    }

    fun keepCandidate(url: String): Boolean = !isSlowTunnelUrl(url)
}
