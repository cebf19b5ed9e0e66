/*
 * Fetches workflow approvals with the agent token and maps the items array to WorkflowApprovalItem
 * records. Network, HTTP and parse failures return null. A successful response without items
 * returns an empty list, so callers can tell an outage from having nothing pending.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun ApiClient.listWorkflowApprovals(context: Context, limit: Int): List<ApiClient.WorkflowApprovalItem>? =
    withContext(Dispatchers.IO) {
        val base = Prefs.backendUrl(context).trimEnd('/')
        // A blank backend URL returns null without touching the network.
        if (base.isBlank()) return@withContext null
        val token = Prefs.agentToken(context)
        val resp = try {
            val req = Request.Builder()
                .url("$base/api/agent/workflow-approvals?limit=$limit")
                .header("X-Agent-Token", token)
                .get()
                .build()
            client.newCall(req).execute()
        } catch (_: Exception) { return@withContext null }
        try {
            resp.use { r ->
                if (!r.isSuccessful) return@withContext null
                val body = r.body?.string().orEmpty()
                // A missing items array counts as success with nothing to show, not as a failure.
                val arr = JSONObject(body).optJSONArray("items") ?: return@withContext emptyList()
                (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    ApiClient.WorkflowApprovalItem(
                        o.optString("", ""),
                        o.optString("title", ""),
                        o.optString("workflow_name", ""),
                        o.optString("situation_label", ""),
                        o.optString("group_name", ""),
                        o.optString("summary", ""),
                        o.optString("hint", ""),
                        o.optString("run_id", "")
                    )
                }
            }
        } catch (_: Exception) {
            null
        }
    }
