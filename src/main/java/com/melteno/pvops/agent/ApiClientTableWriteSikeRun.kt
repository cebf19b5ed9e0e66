/*
 * Starts a sike run by posting the job id, returning the workspace JSON response or null.
 */
package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject

private suspend fun tableWriteSikeRunRequest(context: Context, jobId: String): JSONObject? {
    val body = JSONObject().put("job_id", jobId)
    // Passes ApiClient.llmClient as the client for this call, which the lines request does not do.
    return ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/automation/table-write/sike/run",
        body,
        ApiClient.llmClient,
    )
}
