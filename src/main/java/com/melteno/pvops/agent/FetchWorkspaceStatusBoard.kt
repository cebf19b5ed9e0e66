/*
 * Fetches the status board on the IO dispatcher; if the first request yields null, it refreshes
 * workshop settings from the hub and tries once more.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun getWorkspaceStatusBoard(fresh: Boolean, context: Context): JSONObject? =
    withContext(Dispatchers.IO) {
        val path = "/api/agent/workspace/status-board?" + if (fresh) "fresh=1" else "fresh=0"
        // A non-null result returns at once; only null falls through to the refresh.
        ApiClient.getWorkspaceJson(context, path)?.let { return@withContext it }
        // Retry once after refreshing the workshop settings from the hub
        if (ApiClient.refreshWorkshopFromHub(context, false)) {
            return@withContext ApiClient.getWorkspaceJson(context, path)
        }
        null
    }
