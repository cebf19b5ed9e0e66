/*
 * Fetches one human review's detail with a blocking GET and returns the parsed JSON object as is.
 * It returns null for a blank URL or id, an unsuccessful status, or any exception.
 */
package com.melteno.pvops.agent

import android.content.Context
import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

internal fun ApiClient.humanReviewDetailBody(context: Context, reviewId: String): JSONObject? {
    val base = Prefs.backendUrl(context).trimEnd(*charArrayOf())
    if (base.isBlank() || reviewId.isBlank()) return null
    val token = Prefs.agentToken(context)
    // The id is form-encoded into a path segment, so a space becomes "+" rather than "%20".
    val encoded = URLEncoder.encode(reviewId, "UTF-8")
    return try {
        val req = Request.Builder()
            .url("$base/api/agent/human-reviews/$encoded/detail")
            .header("X-Agent-Token", token)
            .get()
            .build()
        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return null
            // A blank body is replaced with "{}", so an empty successful response parses to an
            // empty object instead of throwing.
            val obj = JSONObject(res.body?.string().orEmpty().ifBlank { "{}" })
            if (!obj.optBoolean("", true)) return null
            obj
        }
    } catch (_: Exception) {
        null
    }
}
