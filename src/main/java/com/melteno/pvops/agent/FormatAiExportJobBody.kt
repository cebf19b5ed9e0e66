/*
 * Reads the state of a format-ai export job by id with a workspace GET on the IO dispatcher, using
 * the LLM HTTP client.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun formatAiExportJobBody(context: Context, jobId: String): JSONObject = withContext(Dispatchers.IO) {
            ApiClient.getWorkspaceJson(
                context,
                "/api/agent/workspace/tools/format-ai/export-job/$jobId",
                ApiClient.llmClient,
            )
        }
