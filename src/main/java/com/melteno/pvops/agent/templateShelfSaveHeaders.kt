/*
 * Posts a template id with its header names to the shelf headers endpoint on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.templateShelfSaveHeaders(
    context: Context,
    id: String,
    headers: List<String>,
): JSONObject = withContext(Dispatchers.IO) {
    val arr = JSONArray()
    for (h in headers) {
        // Blank or whitespace-only names are dropped, while duplicates and order are kept, so an
        // all-blank list sends an empty array.
        if (h.isNotBlank()) arr.put(h)
    }
    val body = JSONObject()
        .put("id", id)
        .put("headers", arr)
    postWorkspaceJson(context, "/api/agent/workspace/automation/templates/shelf/headers", body)
}
