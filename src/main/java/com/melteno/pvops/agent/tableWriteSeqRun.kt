/*
 * Starts a sequential table-write run from a source job to a target job, then returns what
 * waitWorkspaceJob gives for the start response.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun tableWriteSeqRun(
    context: Context,
    sourceJobId: String,
    targetJobId: String,
    sheet: String,
    saveAs: Boolean,
): JSONObject = withContext(Dispatchers.IO) {
    // Values go in as given, so empty ids or an empty sheet are sent as empty strings.
    val body = JSONObject()
        .put("source_job_id", sourceJobId)
        .put("target_job_id", targetJobId)
        .put("sheet", sheet)
        .put("save_as", saveAs)
    val enterResult = ApiClient.postWorkspaceJson(context, "/api/agent/workspace/automation/table-write/seq/run", body)
    ApiClient.waitWorkspaceJob(context, enterResult)
}
