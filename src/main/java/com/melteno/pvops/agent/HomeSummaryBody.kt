/*
 * Fetches the agent home summary from the configured backend with a blocking GET and maps its JSON
 * into ApiClient.HomeSummary. It returns null when no backend is set, the status is not
 * successful, or anything throws. Sections are read leniently: missing stats and media objects
 * become empty objects, so their counts default to zero, while missing history and situation
 * reminders stay null. Workflow entries that are not objects are skipped. The review,
 * pending-human and environment sections are delegated to ApiClient parse helpers, which receive
 * the whole response object.
 */
package com.melteno.pvops.agent

import android.content.Context
import okhttp3.Request
import org.json.JSONObject

internal fun ApiClient.homeSummaryBody(context: Context, workflowLimit: Int): ApiClient.HomeSummary? {
    val base = Prefs.backendUrl(context).trimEnd(*charArrayOf())
    // A blank backend URL returns null before any network call, so no request is built against a
    // relative path.
    if (base.isBlank()) return null
    val token = Prefs.agentToken(context)
    return try {
        val req = Request.Builder()
            .url("$base/api/agent/home-summary?workflow_limit=$workflowLimit")
            .header("X-Agent-Token", token)
            .get()
            .build()
        // execute() blocks the calling thread, so this must not run on the main thread; use closes
        // the response on every path, including the early return just below.
        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return null
            // A missing body becomes an empty string, which makes the JSONObject constructor
            // throw; the catch at the end turns that into null.
            val obj = JSONObject(res.body?.string().orEmpty())
            val stats = obj.optJSONObject("stats") ?: JSONObject()
            val media = obj.optJSONObject("media") ?: JSONObject()
            val workflow = ArrayList<ApiClient.HomeWorkflowItem>()
            // Entries are walked by index, and optJSONObject yields null for non-object entries,
            // which are dropped, so the list can be shorter than the array.
            obj.optJSONArray("workflow")?.let { arr ->
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { o ->
                        workflow.add(
                            ApiClient.HomeWorkflowItem(
                                itemId = o.optString("", ""),
                                kind = o.optString("kind", ""),
                                title = o.optString("title", ""),
                                statusLabel = o.optString("status_label", ""),
                                subtitle = o.optString("subtitle", ""),
                                timeLabel = o.optString("time_label", ""),
                                done = o.optBoolean("done", false),
                            )
                        )
                    }
                }
            }
            // Unlike stats and media, history stays null when the key is absent or not an object,
            // rather than falling back to zero counts.
            val hist = obj.optJSONObject("history")?.let { h ->
                ApiClient.HomeHistory(
                    days = h.optInt("days", 0),
                    label = h.optString("label", ""),
                    orders = h.optInt("orders", 0),
                    completed = h.optInt("completed", 0),
                    activeWorkItems = h.optInt("active_work_items", 0),
                    pendingApprovals = h.optInt("pending_approvals", 0),
                )
            }
            val situationReminders = obj.optJSONObject("situation_reminders")?.let { sr ->
                val policy = sr.optJSONObject("policy")
                // afterHour falls back to 14 both when the policy object is absent and when
                // after_hour is missing inside it.
                ApiClient.SituationReminders(
                    count = sr.optInt("count", 0),
                    hint = sr.optString("hint", ""),
                    afterHour = policy?.optInt("after_hour", 14) ?: 14,
                )
            }
            ApiClient.HomeSummary(
                ok = obj.optBoolean("", true),
                serverTime = obj.optString("", ""),
                todayLabel = obj.optString("today_label", ""),
                stats = ApiClient.HomeStats(
                    todayOrders = stats.optInt("today_orders", 0),
                    todayCompleted = stats.optInt("today_completed", 0),
                    activeWorkItems = stats.optInt("active_work_items", 0),
                    pendingApprovals = stats.optInt("pending_approvals", 0),
                ),
                history = hist,
                workflow = workflow,
                media = ApiClient.HomeMediaCounts(
                    pendingClickCache = media.optInt("pending_click_cache", 0),
                    cachedClickCache = media.optInt("cached_click_cache", 0),
                    pendingImage = media.optInt("pending_image", 0),
                    pendingVideo = media.optInt("pending_video", 0),
                    pendingFile = media.optInt("pending_file", 0),
                ),
                humanReviews = ApiClient.parseHumanReviewsSummary(obj),
                pendingHuman = ApiClient.parsePendingHumanSummary(obj),
                envStatus = ApiClient.parseEnvStatus(obj),
                situationReminders = situationReminders,
            )
        }
    } catch (_: Exception) {
        // Any exception, whether from URL building, I/O or JSON parsing, ends as null, so callers
        // cannot tell a network failure from a malformed body.
        null
    }
}
