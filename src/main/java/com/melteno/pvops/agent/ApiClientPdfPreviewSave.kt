/*
 * Saves edited preview items for a PDF job by posting them back and returning the server's JSON
 * reply, with the post run on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * POST /api/agent/workspace/automation/pdf/preview with the job id and items.
 */
internal suspend fun ApiClient.pdfPreviewSave(
    context: Context,
    jobId: String,
    items: JSONArray
): JSONObject = withContext(Dispatchers.IO) {
    // items is nested as a JSON array, not a string, and the job id goes in the body here, while
    // pdfPreview puts it in the path.
    ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/automation/pdf/preview",
        JSONObject().put("job_id", jobId).put("items", items)
    )
}
