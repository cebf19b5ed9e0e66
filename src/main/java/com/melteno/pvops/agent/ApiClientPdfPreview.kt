/*
 * Fetches the preview for one PDF job as JSON, on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * GET /api/agent/workspace/automation/pdf/preview/{job_id}.
 */
internal suspend fun ApiClient.pdfPreview(context: Context, jobId: String): JSONObject = withContext(Dispatchers.IO) {
    // jobId is spliced into the path without URL encoding, so job 42 gives .../preview/42 and the
    // id must already be path-safe.
    ApiClient.getWorkspaceJson(
        context,
        "/api/agent/workspace/automation/pdf/preview/$jobId"
    )
}
