/*
 * Fetches table-write preview JSON for one job on the IO dispatcher, with jobId placed into the
 * path as given.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun tableWritePreview(context: Context, jobId: String): JSONObject = withContext(Dispatchers.IO) {
    ApiClient.getWorkspaceJson(context, "/api/agent/workspace/automation/table-write/preview/$jobId")
}
