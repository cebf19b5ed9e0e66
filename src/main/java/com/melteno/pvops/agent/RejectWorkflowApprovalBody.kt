/*
 * Rejects a workflow approval with a reason through a direct POST. It returns true only when the
 * HTTP call succeeds and the reply's "ok" field is true.
 */
package com.melteno.pvops.agent

import android.content.Context

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun rejectWorkflowApprovalBody(
    context: Context,
    approvalId: String,
    reason: String,
): Boolean {
    val base = Prefs.backendUrl(context).trimEnd('/')
    // A blank base URL or approval id returns false before any request is built.
    if (base.isBlank() || approvalId.isBlank()) return false
    val token = Prefs.agentToken(context)
    val body = JSONObject().put("reason", reason).toString()
    return try {
        val req = Request.Builder()
            .url("$base/api/agent/workflow-approvals/$approvalId/reject")
            .header("X-Agent-Token", token)
            .post(body.toRequestBody(ApiClient.jsonType))
            .build()
        ApiClient.client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return@use false
            JSONObject(r.body?.string().orEmpty()).optBoolean("ok", false)
        }
    } catch (_: Exception) {
        false
    }
}
