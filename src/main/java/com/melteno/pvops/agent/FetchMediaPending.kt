/*
 * Loads the media-pending inbox from the configured backend, either reading it with a GET or
 * asking the backend to refresh it with a POST, and maps the JSON reply into an
 * ApiClient.MediaPendingInbox. The backend URL and agent token come from Prefs, and the call runs
 * on ApiClient.client through execute(), which blocks the current thread because no dispatcher
 * switch happens here. A blank backend URL, a non-2xx reply, a parse failure or a network error
 * all yield null.
 */
package com.melteno.pvops.agent

import android.content.Context
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 读取文件/视频 inbox；refresh=true 时以 POST 调用刷新接口 */
suspend fun fetchMediaPending(context: Context, refresh: Boolean, limit: Int): ApiClient.MediaPendingInbox? {
    val base = Prefs.backendUrl(context).trimEnd(*charArrayOf())
    if (base.isBlank()) return null
    val token = Prefs.agentToken(context)
    val urlPath = if (refresh) {
        "$base/api/agent/media-pending/refresh?limit=$limit"
    } else {
        "$base/api/agent/media-pending?limit=$limit"
    }
    val reqBuilder = Request.Builder().url(urlPath).header("X-Agent-Token", token)
    if (refresh) {
        // The refresh endpoint receives an empty JSON object as its body, and the limit travels
        // only in the query string.
        reqBuilder.post("{}".toRequestBody(ApiClient.jsonType))
    } else {
        reqBuilder.get()
    }
    val req = reqBuilder.build()
    return try {
        ApiClient.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body?.string() ?: ""
            val obj = JSONObject(body)
            // A missing counts object becomes an empty one, so every count falls back to zero. For
            // example, counts {"pending_total":4} gives pendingTotal 4, because
            // pending_click_cache is absent.
            val c = obj.optJSONObject("counts") ?: JSONObject()
            ApiClient.MediaPendingInbox(
                ok = obj.optBoolean("", true),
                counts = ApiClient.MediaPendingCounts(
                    pendingTotal = c.optInt("pending_click_cache", c.optInt("pending_total", 0)),
                    pendingImage = c.optInt("pending_image", 0),
                    pendingVideo = c.optInt("pending_video", 0),
                    pendingFile = c.optInt("pending_file", 0),
                    cached = c.optInt("cached_click_cache", c.optInt("cached_recent", 0)),
                    newlyCompleted = c.optInt("newly_completed", 0),
                ),
                uncached = ApiClient.parseMediaItems(obj.optJSONArray("uncached")),
                cachedRecent = ApiClient.parseMediaItems(obj.optJSONArray("cached")),
                byGroup = ApiClient.parseMediaGroups(obj.optJSONArray("by_group")),
                hint = obj.optString("hint", ""),
                collectorWxid = obj.optString("collector_wxid", ""),
            )
        }
    } catch (_: Exception) {
        null
    }
}
