/*
 * Fetches the empty-run status for jobId by calling getWorkspaceJson on its status path, on the IO
 * dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.tableWriteEmptyStatus(
    context: Context,
    jobId: String,
): JSONObject? {
    return withContext(Dispatchers.IO) {
        getWorkspaceJson(context, "/api/agent/workspace/automation/table-write/empty/status/$jobId")
    }
}
