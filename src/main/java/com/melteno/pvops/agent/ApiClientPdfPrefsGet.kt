/*
 * Reads the stored PDF export preferences as JSON, fetched on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * GET /api/agent/workspace/automation/pdf/prefs.
 */
internal suspend fun ApiClient.pdfPrefsGet(context: Context): JSONObject = withContext(Dispatchers.IO) {
    // No query string is sent, because this is the read side of the path that pdfPrefsSet posts
    // to.
    ApiClient.getWorkspaceJson(context, "/api/agent/workspace/automation/pdf/prefs")
}
