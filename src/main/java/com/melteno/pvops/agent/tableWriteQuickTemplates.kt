/*
 * Reads the quick table-write template list as JSON from the workspace API, switching to the IO
 * dispatcher for the call.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun tableWriteQuickTemplates(context: Context): JSONObject = withContext(Dispatchers.IO) {
    ApiClient.getWorkspaceJson(context, "/api/agent/workspace/automation/table-write/quick/templates")
}
