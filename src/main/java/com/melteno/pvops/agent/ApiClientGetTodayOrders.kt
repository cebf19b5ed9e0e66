/*
 * Fetches the agent's orders for today, filtered by category and session type, on the IO
 * dispatcher and maps the JSON reply into an ApiClient.TodayOrdersSummary. The summary holds the
 * item list, totals and two lists of counts. A blank backend URL, a non-2xx reply or any
 * exception, such as a network error or malformed JSON, yields null. Fields missing from a valid
 * reply fall back to defaults instead.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun ApiClient.getTodayOrders(
    context: Context,
    category: String,
    sessionType: String,
    limit: Int,
): ApiClient.TodayOrdersSummary? = withContext(Dispatchers.IO) {
    val backend = Prefs.backendUrl(context).trimEnd('/')
    if (backend.isBlank()) return@withContext null
    val token = Prefs.agentToken(context)
    // Both filter values are URL-encoded so that spaces or & in them cannot split the query
    // string; limit is an Int and goes in unchanged.
    val c = java.net.URLEncoder.encode(category, "UTF-8")
    val s = java.net.URLEncoder.encode(sessionType, "UTF-8")
    try {
        val req = Request.Builder()
            .url("$backend/api/agent/today-orders?category=$c&session_type=$s&limit=$limit")
            .header("X-Agent-Token", token)
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val txt = resp.body?.string().orEmpty()
            val root = JSONObject(txt)
            val arr = root.optJSONArray("items")
            val items = mutableListOf<ApiClient.TodayOrderItem>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Entries in items that are not objects are skipped, so one bad entry does not
                    // fail the whole reply.
                    val o = arr.optJSONObject(i) ?: continue
                    items.add(
                        ApiClient.TodayOrderItem(
                            o.optString("", ""),
                            o.optString("category", ""),
                            o.optString("status", ""),
                            o.optString("summary", ""),
                            o.optString("group_name", ""),
                            o.optString("session_type", ""),
                            o.optString("session_type_label", ""),
                            o.optString("time_label", ""),
                        ),
                    )
                }
            }
            // Local helper used for both the categories and session_types arrays. A missing array
            // gives an empty list, and a blank alias becomes null:
            // {"name":"A","count":3,"alias":""} gives CategoryCount("A", 3, null).
            fun parseCounts(k: String): List<ApiClient.CategoryCount> {
                val a = root.optJSONArray(k) ?: return emptyList()
                val out = mutableListOf<ApiClient.CategoryCount>()
                for (i in 0 until a.length()) {
                    val o = a.optJSONObject(i) ?: continue
                    out.add(
                        ApiClient.CategoryCount(
                            o.optString("name", ""),
                            o.optInt("count", 0),
                            o.optString("alias", "").ifBlank { null },
                        ),
                    )
                }
                return out
            }
            // filtered_total falls back to the number of items actually parsed, so a reply without
            // that field still reports 4 when four valid items were read.
            ApiClient.TodayOrdersSummary(
                root.optBoolean("", true),
                root.optString("", ""),
                root.optString("today_label", ""),
                root.optInt("total", 0),
                root.optInt("filtered_total", items.size),
                root.optString("range_note", ""),
                parseCounts("categories"),
                parseCounts("session_types"),
                items,
            )
        }
    } catch (e: Exception) {
        null
    }
}
