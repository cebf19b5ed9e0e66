/*
 * Uploads a file for a quick table-write and returns the response as is, possibly null, without
 * waiting on a job.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun tableWriteQuickUpload(
    context: Context,
    uri: Uri,
    templateId: String,
    text: String,
): JSONObject? = withContext(Dispatchers.IO) {
    val fields = mapOf(
        "template_id" to (templateId.split(",").firstOrNull { it.isNotBlank() } ?: ""),
        "template_ids" to templateId,
        "text" to text,
        "background" to "1",
    )
    ApiClient.tableWriteUpload(
        context,
        uri,
        "/api/agent/workspace/automation/table-write/quick/upload",
        fields,
    )
}
