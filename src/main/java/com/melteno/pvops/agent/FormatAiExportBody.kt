/*
 * Requests an export of a format-ai session in the given format through the workspace POST helper,
 * using the LLM HTTP client.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun formatAiExportBody(context: Context, sessionId: String, fmt: String): JSONObject = withContext(Dispatchers.IO) {
        // The async_job flag is always sent as true.
        val body = JSONObject()
            .put("session_id", sessionId)
            .put("fmt", fmt)
            .put("async_job", true)
        ApiClient.postWorkspaceJson(context, "/api/agent/workspace/tools/format-ai/export", body, ApiClient.llmClient)
    }
