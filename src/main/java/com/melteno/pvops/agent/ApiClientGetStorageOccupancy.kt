/*
 * Fetches the workspace storage occupancy JSON on the IO dispatcher and returns the possibly null
 * result as is.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.getStorageOccupancy(context: Context): JSONObject? = withContext(Dispatchers.IO) {
    getWorkspaceJson(context, "/api/agent/workspace/storage")
}
