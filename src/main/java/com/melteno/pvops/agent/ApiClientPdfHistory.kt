/*
 * Fetches the PDF automation history as JSON, with the request run on the IO dispatcher so callers
 * can suspend from the main thread.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * GET /api/agent/workspace/automation/pdf/history.
 */
internal suspend fun ApiClient.pdfHistory(context: Context, limit: Int): JSONObject = withContext(Dispatchers.IO) {
    // limit goes into the query string unchecked, so zero or negative values reach the server as
    // written.
    ApiClient.getWorkspaceJson(
        context,
        "/api/agent/workspace/automation/pdf/history?limit=$limit"
    )
}
