/*
 * Starts OCR on one PDF job and returns the server's JSON reply, with the post run on the IO
 * dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * POST /api/agent/workspace/automation/pdf/ocr.
 * Uses the LLM client.
 */
internal suspend fun ApiClient.pdfOcr(context: Context, jobId: String, force: Boolean): JSONObject = withContext(Dispatchers.IO) {
    // The fourth argument routes this post through llmClient instead of the client the
    // three-argument calls use, and force travels as a JSON boolean.
    ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/automation/pdf/ocr",
        JSONObject().put("job_id", jobId).put("force", force),
        ApiClient.llmClient
    )
}
