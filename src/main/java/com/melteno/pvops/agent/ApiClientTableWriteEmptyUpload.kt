/*
 * Uploads a table for the empty table-write flow through tableWriteUpload, always sending pack=1
 * and adding job_id only when it is not blank. It then passes the upload reply to waitWorkspaceJob
 * and returns that result.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.tableWriteEmptyUpload(
    context: Context,
    uri: Uri,
    jobId: String,
): JSONObject? {
    return withContext(Dispatchers.IO) {
        val extra = linkedMapOf("pack" to "1")
        if (jobId.isNotBlank()) extra["job_id"] = jobId
        val job = tableWriteUpload(context, uri, "/api/agent/workspace/automation/table-write/empty/upload", extra)
        waitWorkspaceJob(context, job)
    }
}
