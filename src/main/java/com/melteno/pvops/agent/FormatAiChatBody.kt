/*
 * Sends one chat message in a format-ai session through the workspace POST helper, using the LLM
 * HTTP client.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun formatAiChatBody(context: Context, sessionId: String, message: String): JSONObject = withContext(Dispatchers.IO) {
        // The body carries only the session id and the message text.
        val body = JSONObject().put("session_id", sessionId).put("message", message)
        ApiClient.postWorkspaceJson(context, "/api/agent/workspace/tools/format-ai/chat", body, ApiClient.llmClient)
    }
