/*
 * Requests generation alarms from the workspace, then passes that first response to
 * waitWorkspaceJob and returns what it yields.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.getGenerationAlarms(context: Context): JSONObject = withContext(Dispatchers.IO) {
    val response = getWorkspaceJson(context, "/api/agent/workspace/generation-alarms")
    waitWorkspaceJob(context, response)
}
