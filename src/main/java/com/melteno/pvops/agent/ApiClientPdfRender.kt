package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * POST /api/agent/workspace/automation/pdf/render. Uses the LLM client.
 * A blank [exportDir] is left out of the request.
 */
internal suspend fun ApiClient.pdfRender(
    context: Context,
    jobId: String,
    exportDir: String,
): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject().put("job_id", jobId)
    // A whitespace-only exportDir is omitted too, so the request carries only job_id.
    if (exportDir.isNotBlank()) {
        body.put("export_dir", exportDir)
    }
    // Like pdfOcr, this call uses ApiClient.llmClient instead of the default client.
    ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/automation/pdf/render",
        body,
        ApiClient.llmClient
    )
}
