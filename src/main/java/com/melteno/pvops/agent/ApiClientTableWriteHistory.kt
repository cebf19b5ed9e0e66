/*
 * Requests table-write history through getWorkspaceJson on the IO dispatcher, with limit put into
 * the query string as given.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.tableWriteHistory(
    context: Context,
    limit: Int,
): JSONObject? {
    return withContext(Dispatchers.IO) {
        getWorkspaceJson(context, "/api/agent/workspace/automation/table-write/history?limit=$limit")
    }
}
