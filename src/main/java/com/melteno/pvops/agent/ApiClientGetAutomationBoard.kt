/*
 * Loads the dispatch or curve automation board with platform, status, days and force filters.
 * Curve replies pass through waitWorkspaceJob before they are returned.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.getAutomationBoard(
    context: Context,
    kind: String,
    platform: String,
    status: String,
    days: Int,
    forceNetwork: Boolean,
): JSONObject = withContext(Dispatchers.IO) {
    val k = kind.trim().lowercase()
    // After trimming and lowercasing, any kind other than dispatch selects the curve path.
    var path = if (k == "dispatch") "/api/agent/workspace/automation/dispatch/board" else "/api/agent/workspace/automation/curve/board"
    // Dispatch boards and forced refreshes go through todoClient.
    val timeout = if (k == "dispatch" || forceNetwork) todoClient else client
    // For example, platform " a ", status "open", days 7 and no force give
    // platform=a&status=open&days=7&force=0.
    val query = "platform=${platform.trim()}&status=${status.trim()}&days=$days&${if (forceNetwork) "force=1" else "force=0"}"
    val response = getWorkspaceJson(context, "$path?$query", timeout)
    // Only an exact "curve" waits, so other kinds query the curve board but return its first
    // reply.
    if (k == "curve") {
        return@withContext waitWorkspaceJob(context, response)
    }
    response
}
