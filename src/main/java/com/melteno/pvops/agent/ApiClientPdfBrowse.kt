package com.melteno.pvops.agent

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * GET /api/agent/workspace/automation/pdf/browse, with `path` as query
 * parameter when it is not blank.
 */
internal suspend fun ApiClient.pdfBrowse(context: Context, path: String): JSONObject = withContext(Dispatchers.IO) {
    // A blank or whitespace-only path sends no query string. URLEncoder form-encodes, so "a b/c"
    // becomes "?path=a+b%2Fc".
    val params = if (path.isBlank()) ""
    else "?path=" + URLEncoder.encode(path, "UTF-8")
    // withContext moves the request onto Dispatchers.IO, so callers need not switch threads
    // themselves.
    ApiClient.getWorkspaceJson(context, "/api/agent/workspace/automation/pdf/browse$params")
}
