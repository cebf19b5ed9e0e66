/*
 * Sends a direction and a target for an anwei-fill job to the target endpoint and returns the
 * backend's JSON reply.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun anweiFillTarget(
    context: Context,
    jobId: String,
    direction: String,
    target: String,
): JSONObject =
    withContext(Dispatchers.IO) {
        // All three values are sent as JSON strings under job_id, direction and target, with no
        // local validation.
        val body =
            JSONObject()
                .put("job_id", jobId)
                .put("direction", direction)
                .put("target", target)
        // Posted through ApiClient.llmClient, like the other anwei-fill writes.
        ApiClient.postWorkspaceJson(
            context,
            "/api/agent/workspace/automation/anwei-fill/target",
            body,
            ApiClient.llmClient,
        )
    }
