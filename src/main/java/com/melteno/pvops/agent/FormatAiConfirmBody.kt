/*
 * Confirms a format-ai session by posting just its session id to the workspace, using the LLM HTTP
 * client.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun formatAiConfirmBody(context: Context, sessionId: String): JSONObject = withContext(Dispatchers.IO) {
        val body = JSONObject().put("session_id", sessionId)
        ApiClient.postWorkspaceJson(context, "/api/agent/workspace/tools/format-ai/confirm", body, ApiClient.llmClient)
    }
