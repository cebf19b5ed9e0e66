/*
 * Asks the server to import a file from a PC path and returns its JSON reply, with the call run on
 * the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * POST /api/agent/workspace/automation/pdf/import-pc with the given path.
 */
internal suspend fun ApiClient.pdfImportPc(context: Context, path: String): JSONObject = withContext(Dispatchers.IO) {
    // The path travels in the JSON body, so unlike a query parameter it needs no URL encoding.
    ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/automation/pdf/import-pc",
        JSONObject().put("path", path)
    )
}
