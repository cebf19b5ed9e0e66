/*
 * Requests the anwei-fill job history on the IO dispatcher and returns the JSON reply.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun anweiFillHistory(
    context: Context,
    limit: Int,
): JSONObject =
    withContext(Dispatchers.IO) {
        // limit goes into the query string as given, so zero or negative values reach the server
        // unchanged.
        ApiClient.getWorkspaceJson(
            context,
            "/api/agent/workspace/automation/anwei-fill/history?limit=$limit",
        )
    }
