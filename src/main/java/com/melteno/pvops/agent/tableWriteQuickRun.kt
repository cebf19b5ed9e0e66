/*
 * Starts a quick table-write run by posting JSON built from a comma-separated template id string
 * and text.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun tableWriteQuickRun(
    context: Context,
    templateId: String,
    text: String,
): JSONObject = withContext(Dispatchers.IO) {
    // For "a,,b" this gives ["a","b"]: blank pieces are dropped, and kept pieces are not trimmed.
    val tids = JSONArray().apply {
        templateId.split(",").forEach { if (it.isNotBlank()) put(it) }
    }
    val body = JSONObject()
        .put("template_id", templateId.split(",").firstOrNull { it.isNotBlank() } ?: "")
        .put("template_ids", tids)
        .put("text", text)
        .put("background", true)
    ApiClient.postWorkspaceJson(context, "/api/agent/workspace/automation/table-write/quick/run", body)
}
