/*
 * Builds page URLs from a frontend base URL and checks whether a candidate URL shares the origin
 * of a trusted one. The builders throw IllegalArgumentException unless the URL is http or https
 * with a host, while the origin check returns false on any parse failure.
 */
package com.melteno.pvops.agent

import java.net.URI

/** Builds frontend URLs and checks whether a URL shares the origin of a trusted one. */
object TrustedFrontendUrl {

    fun isSameOrigin(expectedUrl: String, candidateUrl: String): Boolean {
        return try {
            val expected = URI(expectedUrl)
            val candidate = URI(candidateUrl)
            isWebUri(expected) &&
                isWebUri(candidate) &&
                expected.scheme.equals(candidate.scheme, ignoreCase = true) &&
                expected.host.equals(candidate.host, ignoreCase = true) &&
                effectivePort(expected) == effectivePort(candidate)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Blank entries are skipped, so an empty list gives false.
     */
    fun isAmong(trustedUrls: List<String>, candidateUrl: String): Boolean =
        trustedUrls.any { it.isNotBlank() && isSameOrigin(it, candidateUrl) }

    fun hermesUrl(frontendUrl: String): String = controlUrl(frontendUrl, "chat")

    fun controlUrl(frontendUrl: String, tab: String = "overview"): String =
        subPath(frontendUrl, "control") + "?tab=$tab"

    fun homeUrl(frontendUrl: String): String = subPath(frontendUrl, "home")

    fun statsUrl(frontendUrl: String): String {
        val uri = URI(frontendUrl)
        require(isWebUri(uri)) { "Frontend URL must use HTTP or HTTPS" }
        val port = if (uri.port >= 0) ":${uri.port}" else ""
        return "${uri.scheme}://${uri.host}$port/stats"
    }

    private fun subPath(frontendUrl: String, segment: String): String {
        val uri = URI(frontendUrl)
        require(isWebUri(uri)) { "Frontend URL must use HTTP or HTTPS" }
        val basePath = (uri.path ?: "").trimEnd('/')
        val path = when {
            basePath.endsWith("/$segment") -> basePath
            basePath.isEmpty() -> "/agent/$segment"
            basePath.endsWith("/agent") -> "$basePath/$segment"
            else -> "$basePath/$segment"
        }
        return URI(uri.scheme, uri.userInfo, uri.host, uri.port, path, null, null).toString()
    }

    /**
     * Opaque URIs such as mailto:x have no host and are rejected here.
     */
    private fun isWebUri(uri: URI): Boolean =
        !uri.isOpaque && uri.host != null &&
            (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true))

    private fun effectivePort(uri: URI): Int = when {
        uri.port >= 0 -> uri.port
        uri.scheme.equals("https", ignoreCase = true) -> 443
        else -> 80
    }
}
