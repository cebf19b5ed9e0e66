/*
 * Fetches the work-order summary on the IO dispatcher; force sets the query flag and also picks
 * the HTTP client.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun getWorkspaceWoSummary(force: Boolean, context: Context): JSONObject? =
    withContext(Dispatchers.IO) {
        val f = if (force) "force=1" else "force=0"
        val client = if (force) ApiClient.todoClient else ApiClient.client
        ApiClient.getWorkspaceJson(
            context,
            "/api/agent/workspace/platform-progress/wo-summary?$f",
            client,
        )
    }
