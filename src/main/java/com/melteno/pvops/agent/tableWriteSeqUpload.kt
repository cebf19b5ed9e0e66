/*
 * Uploads a file for a sequential table-write with only a role field, then returns what
 * waitWorkspaceJob gives for that upload's response.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun tableWriteSeqUpload(context: Context, uri: Uri, role: String): JSONObject = withContext(Dispatchers.IO) {
    val enterResult = ApiClient.tableWriteUpload(context, uri, "/api/agent/workspace/automation/table-write/seq/upload", mapOf("role" to role))
    ApiClient.waitWorkspaceJob(context, enterResult)
}
