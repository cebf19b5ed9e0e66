/*
 * Posts the job id and text as a JSON body to the sike lines endpoint, returning the workspace
 * response or null.
 */
package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject

private suspend fun tableWriteSikeLinesRequest(context: Context, jobId: String, text: String): JSONObject? {
    val body = JSONObject()
        .put("job_id", jobId)
        .put("text", text)
    return ApiClient.postWorkspaceJson(context, "/api/agent/workspace/automation/table-write/sike/lines", body)
}
