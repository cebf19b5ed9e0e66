/*
 * Reads table-fill history with a GET whose limit goes straight into the query string, so limit 20
 * requests ?limit=20.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun ApiClient.tableFillHistory(context: Context, limit: Int): JSONObject {
    return withContext(Dispatchers.IO) {
        getWorkspaceJson(context, "/api/agent/workspace/automation/table-fill/history?limit=$limit")
    }
}
