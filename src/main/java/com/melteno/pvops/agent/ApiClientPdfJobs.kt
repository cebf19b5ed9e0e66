/*
 * Lists PDF automation jobs as JSON, with the request run on the IO dispatcher rather than the
 * caller's thread.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * GET /api/agent/workspace/automation/pdf/jobs.
 */
internal suspend fun ApiClient.pdfJobs(context: Context, limit: Int): JSONObject = withContext(Dispatchers.IO) {
    // A limit of 20 yields the query ?limit=20, and the value is not clamped here.
    ApiClient.getWorkspaceJson(
        context,
        "/api/agent/workspace/automation/pdf/jobs?limit=$limit"
    )
}
