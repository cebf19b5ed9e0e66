/*
 * Downloads file bytes from a full URL or a workspace-relative path, trying each candidate base in
 * turn and returning the first successful body, or null when every attempt fails.
 */
package com.melteno.pvops.agent

import android.content.Context

import okhttp3.Request

/** 按路径或完整 URL 拉取文件字节，依次尝试各工作台地址 */
internal suspend fun fetchPvAgentFile(pathOrUrl: String, ctx: Context): ByteArray? {
    val p = pathOrUrl.trim()
    if (p.isBlank()) return null
    if (ApiClient.bareDiskPathReason(p).isNotEmpty()) return null
    val urls = if (p.startsWith("http")) {
        listOf(p)
    } else {
        ApiClient.workspaceApiBases(ctx).ifEmpty { listOf(Prefs.backendUrl(ctx).trimEnd('/')).filter { it.isNotBlank() } }
            .map { base -> base.trimEnd('/') + p }
    }
    for (url in urls) {
        try {
            val req = ApiClient.relayAuth(Request.Builder().url(url), ctx).get().build()
            ApiClient.workspaceHttp(url, ApiClient.client).newCall(req).execute().use { r ->
                if (r.isSuccessful) return r.body?.bytes()
            }
        } catch (_: Exception) {
        }
    }
    return null
}
