/*
 * Requests human-review items from the backend with the agent token and parses the items array
 * through parseHumanReviewItems. A 404 switches to listWorkflowApprovalsAsHumanReviews, and every
 * other failure yields null.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun ApiClient.listHumanReviews(context: Context, limit: Int = 40): List<ApiClient.HumanReviewItem>? =
    withContext(Dispatchers.IO) {
        val base = Prefs.backendUrl(context).trimEnd('/')
        // A blank backend URL returns null before any request is built.
        if (base.isBlank()) return@withContext null
        val token = Prefs.agentToken(context)
        val resp = try {
            val req = Request.Builder()
                .url("$base/api/agent/human-reviews?limit=$limit")
                .header("X-Agent-Token", token)
                .get()
                .build()
            client.newCall(req).execute()
        } catch (_: Exception) { return@withContext null }
        try {
            // use closes the response even on the early returns inside it.
            resp.use { r ->
                // 404: fall back to workflow approvals
                if (r.code == 404) {
                    return@withContext listWorkflowApprovalsAsHumanReviews(context, limit)
                }
                if (!r.isSuccessful) return@withContext null
                val body = r.body?.string().orEmpty()
                // An empty or malformed body makes JSONObject throw, which the outer catch turns
                // into null.
                val obj = JSONObject(body)
                parseHumanReviewItems(obj.optJSONArray("items"))
            }
        } catch (_: Exception) {
            null
        }
    }
