/*
 * Asks the workspace server to delete a file from a PDF job and returns the server's parsed JSON
 * reply, with the request run on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * POST /api/agent/workspace/automation/pdf/delete.
 */
internal suspend fun ApiClient.pdfDelete(
    context: Context,
    jobId: String,
    filename: String,
    deletePc: Boolean
): JSONObject = withContext(Dispatchers.IO) {
    // deletePc is sent as a JSON boolean rather than a string, next to the job id and filename.
    ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/automation/pdf/delete",
        JSONObject().put("job_id", jobId).put("filename", filename)
            .put("delete_pc", deletePc)
    )
}
