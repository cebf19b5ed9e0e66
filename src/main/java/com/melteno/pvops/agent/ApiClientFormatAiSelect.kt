/*
 * Sends a member choice for one format-AI session to the workspace select endpoint, using
 * llmClient on the IO dispatcher, and returns the JSON reply.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.formatAiSelect(
    context: Context,
    sessionId: String,
    member: String,
): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("session_id", sessionId)
        .put("member", member)
    postWorkspaceJson(
        context,
        "/api/agent/workspace/tools/format-ai/select",
        body,
        llmClient,
    )
}
