/*
 * Acknowledges platform maintenance notices by posting their ids as a JSON array under "ids" on
 * the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acknowledges the given platform maintenance notices with the backend.
 */
internal suspend fun ackPlatformMaintenance(
    ids: List<String>,
    context: Context,
): Unit = withContext(Dispatchers.IO) {
    // An empty list sends no request at all.
    if (ids.isEmpty()) return@withContext
    ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/platform-maintenance/ack",
        JSONObject().put("ids", JSONArray().apply { ids.forEach { put(it) } }),
    )
}
