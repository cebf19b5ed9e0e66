/*
 * Starts a new anwei-fill job by posting an empty JSON object on the IO dispatcher and returns the
 * backend's JSON reply.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun anweiFillCreate(context: Context): JSONObject =
    withContext(Dispatchers.IO) {
        // Passes ApiClient.llmClient as the client.
        ApiClient.postWorkspaceJson(
            context,
            "/api/agent/workspace/automation/anwei-fill/create",
            JSONObject(),
            ApiClient.llmClient,
        )
    }
