/*
 * Asks the status monitor for work health using the stored agent token, and maps the work_health
 * object into an ApiClient.WorkHealth; returns null when no backend URL is set or any step fails.
 */
package com.melteno.pvops.agent

import android.content.Context
import okhttp3.Request
import org.json.JSONObject

internal suspend fun workHealthFetch(context: Context, fresh: Boolean): ApiClient.WorkHealth? {
    // Trailing slashes are trimmed so that joining with the path, which starts with "/", leaves a
    // single separator.
    val base = Prefs.backendUrl(context).trimEnd('/')
    if (base.isBlank()) return null
    val token = Prefs.agentToken(context)
    val q = if (fresh) "fresh=1" else "fresh=0"
    // Any failure (network, bad status, malformed JSON) yields null
    return try {
        val req = Request.Builder()
            .url("$base/api/status-monitor/work-health?$q")
            .header("X-Agent-Token", token)
            .get()
            .build()
        ApiClient.client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return@use null
            val text = res.body?.string() ?: ""
            val root = JSONObject(text)
            // A response with no work_health object yields null rather than a WorkHealth built
            // from defaults.
            val wh = root.optJSONObject("work_health") ?: return@use null
            val blAr = wh.optJSONArray("blockers")
            val bl = mutableListOf<String>()
            if (blAr != null) {
                for (i in 0 until blAr.length()) {
                    val s = blAr.optString(i, "")
                    // Blank blocker entries are dropped, so ["a", "", " "] becomes ["a"].
                    if (s.isNotBlank()) bl.add(s)
                }
            }
            // Missing fields default to level "blocked", normal and work_ok false, and zero
            // platforms online.
            ApiClient.WorkHealth(
                level = wh.optString("level", "blocked"),
                verdict = wh.optString("verdict", ""),
                normal = wh.optBoolean("normal", false),
                workOk = wh.optBoolean("work_ok", false),
                blockers = bl,
                platformsOnline = wh.optInt("platforms_online", 0),
            )
        }
    } catch (_: Exception) {
        null
    }
}
