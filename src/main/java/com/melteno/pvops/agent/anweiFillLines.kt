/*
 * Posts a block of text for an existing anwei-fill job to the lines endpoint and returns the
 * backend's JSON reply.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun anweiFillLines(
    context: Context,
    jobId: String,
    text: String,
): JSONObject =
    withContext(Dispatchers.IO) {
        // The body is exactly job_id plus text, and text is passed through untrimmed.
        val body = JSONObject().put("job_id", jobId).put("text", text)
        ApiClient.postWorkspaceJson(
            context,
            "/api/agent/workspace/automation/anwei-fill/lines",
            body,
            ApiClient.llmClient,
        )
    }
