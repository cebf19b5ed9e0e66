/*
 * Asks the backend to approve one workflow approval by id and reports success as a Boolean,
 * running the blocking OkHttp call on the IO dispatcher. A blank base URL or id, a non-2xx status,
 * an `ok` flag that is absent or false, or any thrown exception all yield false.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun approveWorkflowApproval(context: Context, approvalId: String): Boolean = withContext(Dispatchers.IO) {
    val base = Prefs.backendUrl(context).trimEnd('/')
    if (base.isBlank() || approvalId.isBlank()) return@withContext false
    val token = Prefs.agentToken(context)
    try {
        val req = Request.Builder()
            .url("$base/api/agent/workflow-approvals/$approvalId/approve")
            .header("X-Agent-Token", token)
            .post("{}".toRequestBody(ApiClient.jsonType))
            .build()
        ApiClient.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext false
            // A missing or empty body makes the JSONObject constructor throw, and the catch below
            // turns that into false.
            val j = JSONObject(resp.body?.string() ?: "")
            j.optBoolean("ok", false)
        }
    } catch (_: Exception) {
        false
    }
}
