/*
 * Starts a table-write empty run for a job on the IO dispatcher. It posts the job id, the chosen
 * columns and sources as JSON arrays, and the unmask_name and background flags to the run
 * endpoint, then returns postWorkspaceJson's reply.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.tableWriteEmptyRun(
    context: Context,
    jobId: String,
    columns: List<String>,
    sources: List<String>,
    unmaskName: Boolean,
    background: Boolean,
): JSONObject? {
    return withContext(Dispatchers.IO) {
        val columnsArray = JSONArray().apply { columns.forEach { put(it) } }
        val sourcesArray = JSONArray().apply { sources.forEach { put(it) } }
        // Both arrays keep the list order, and an empty list is sent as [].
        val payload =
            JSONObject()
                .put("job_id", jobId)
                .put("columns", columnsArray)
                .put("sources", sourcesArray)
                .put("unmask_name", unmaskName)
                .put("background", background)
        postWorkspaceJson(context, "/api/agent/workspace/automation/table-write/empty/run", payload)
    }
}
