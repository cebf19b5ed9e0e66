/*
 * Removes the table-write history record for jobId through deleteWorkspaceJson on the IO
 * dispatcher, returning its JSON reply.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.tableWriteDeleteHistory(
    context: Context,
    jobId: String,
): JSONObject? {
    return withContext(Dispatchers.IO) {
        deleteWorkspaceJson(context, "/api/agent/workspace/automation/table-write/history/$jobId")
    }
}
