/*
 * Posts user-supplied fields to the backend to continue a workflow approval, authenticated with
 * the agent token. It returns true only when the call succeeds at the HTTP level and the JSON
 * reply has ok set to true.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun fillContinueWorkflowBody(
        context: Context,
        approvalId: String,
        userInfo: Map<String, String>,
    ): Boolean = withContext(Dispatchers.IO) {
        val base = Prefs.backendUrl(context).trimEnd('/')
        // A blank backend URL or approval id returns false without any network call.
        if (base.isBlank() || approvalId.isBlank()) return@withContext false
        val token = Prefs.agentToken(context)
        // Each map entry becomes a string field, so for example {name=A} is sent as
        // {"user_info":{"name":"A"}}.
        val ui = JSONObject().apply {
            userInfo.forEach { (k, v) -> put(k, v) }
        }
        val body = JSONObject()
            .put("user_info", ui)
            .toString()
        try {
            val req = Request.Builder()
                .url("$base/api/agent/workflow-approvals/$approvalId/fill-continue")
                .header("X-Agent-Token", token)
                .post(body.toRequestBody(ApiClient.jsonType))
                .build()
            ApiClient.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                val raw = resp.body?.string().orEmpty()
                // A missing ok field yields false, and a body that is not JSON throws and is
                // caught below as false.
                JSONObject(raw).optBoolean("ok", false)
            }
        } catch (_: Exception) {
            false
        }
    }
