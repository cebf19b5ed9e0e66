/*
 * Loads work groups from the backend with the agent token and maps each object in the items array
 * to a WorkGroupItem. Every failure, from a blank URL to an unparseable body, returns an empty
 * list, so callers see a failure and having no groups alike.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun ApiClient.listWorkGroups(context: Context): List<ApiClient.WorkGroupItem> =
    withContext(Dispatchers.IO) {
        val base = Prefs.backendUrl(context).trimEnd('/')
        if (base.isBlank()) return@withContext emptyList()
        val token = Prefs.agentToken(context)
        val resp = try {
            val req = Request.Builder()
                .url("$base/api/agent/work-groups")
                .header("X-Agent-Token", token)
                .get()
                .build()
            client.newCall(req).execute()
        } catch (_: Exception) { return@withContext emptyList() }
        try {
            resp.use { r ->
                if (!r.isSuccessful) return@withContext emptyList()
                val body = r.body?.string().orEmpty()
                val arr = JSONObject(body).optJSONArray("items") ?: return@withContext emptyList()
                (0 until arr.length()).mapNotNull { i ->
                    val obj = arr.optJSONObject(i) ?: return@mapNotNull null
                    ApiClient.WorkGroupItem(
                        obj.optString("", ""),
                        obj.optString("name", ""),
                        obj.optString("region_tag", "").takeIf { it.isNotBlank() },
                        obj.optBoolean("is_work_group", false),
                        obj.optInt("pending_order_count", 0)
                    )
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }
