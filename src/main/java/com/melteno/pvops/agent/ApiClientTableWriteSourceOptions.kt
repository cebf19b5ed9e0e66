/*
 * Reads the table-write source options from the workspace API.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The GET runs on Dispatchers.IO, so callers on the main dispatcher are not blocked.
 */
internal suspend fun tableWriteSourceOptionsRequest(context: Context): JSONObject? = withContext(Dispatchers.IO) {
    ApiClient.getWorkspaceJson(context, "/api/agent/workspace/automation/table-write/source-options")
}
