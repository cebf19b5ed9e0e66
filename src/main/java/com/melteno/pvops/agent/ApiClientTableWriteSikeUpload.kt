/*
 * Uploads a file under a role to the sike upload endpoint, then waits on the resulting workspace
 * job and returns its outcome.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.net.Uri
import org.json.JSONObject

internal suspend fun tableWriteSikeUploadRequest(
    role: String,
    jobId: String,
    context: Context,
    uri: Uri,
): JSONObject? {
        val fields = mutableMapOf("role" to role)
        // A blank jobId leaves the job_id field out entirely instead of sending an empty value.
        if (jobId.isNotBlank()) fields["job_id"] = jobId
        val jobPatch = ApiClient.tableWriteUpload(
            context,
            uri,
            "/api/agent/workspace/automation/table-write/sike/upload",
            fields,
        )
    // The upload response is handed on unchanged, so waitWorkspaceJob decides what a null upload
    // result yields.
    return ApiClient.waitWorkspaceJob(context, jobPatch)
}
