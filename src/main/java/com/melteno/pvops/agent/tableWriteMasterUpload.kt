/*
 * Uploads the file at a Uri with a role and an optional job_id, then returns what waitWorkspaceJob
 * gives for the upload response.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun tableWriteMasterUpload(role: String, jobId: String, context: Context, uri: Uri): JSONObject = withContext(Dispatchers.IO) {
    val fields = linkedMapOf("role" to role)
    // A blank jobId, such as "  ", leaves out job_id, while role is always sent.
    if (jobId.isNotBlank()) fields["job_id"] = jobId
    val enterResult = ApiClient.tableWriteUpload(context, uri, "/api/agent/workspace/automation/table-write/master/upload", fields)
    ApiClient.waitWorkspaceJob(context, enterResult)
}
