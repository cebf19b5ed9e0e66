/*
 * Reads the current status of one anwei-fill job by jobId on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun anweiFillStatus(
    context: Context,
    jobId: String,
): JSONObject =
    withContext(Dispatchers.IO) {
        // jobId is put into the path as given.
        ApiClient.getWorkspaceJson(
            context,
            "/api/agent/workspace/automation/anwei-fill/status/$jobId",
        )
    }
