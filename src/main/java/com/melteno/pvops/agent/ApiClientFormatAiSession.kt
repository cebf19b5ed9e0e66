/*
 * Fetches one format-AI session by its id from the workspace, using llmClient on the IO
 * dispatcher, and returns the JSON reply.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.formatAiSession(context: Context, sessionId: String): JSONObject =
    withContext(Dispatchers.IO) {
        getWorkspaceJson(
            context,
            "/api/agent/workspace/tools/format-ai/session/$sessionId",
            llmClient,
        )
    }
