/*
 * Starts a table-write master run for jobId by posting the job id and chosen columns to the master
 * run endpoint through postWorkspaceJson on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.tableWriteMasterRun(
    context: Context,
    jobId: String,
    columns: List<String>,
): JSONObject? {
    return withContext(Dispatchers.IO) {
        val columnsArray = JSONArray().apply { columns.forEach { put(it) } }
        // background is always true here, while the empty run lets the caller choose it.
        val payload =
            JSONObject()
                .put("job_id", jobId)
                .put("columns", columnsArray)
                .put("background", true)
        postWorkspaceJson(context, "/api/agent/workspace/automation/table-write/master/run", payload)
    }
}
