/*
 * Fetches progress for one platform key as JSON on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun getWorkspacePlatformProgress(context: Context, key: String): JSONObject? =
    withContext(Dispatchers.IO) {
        // key goes into the path as given, without URL encoding, so it must already be path-safe.
        ApiClient.getWorkspaceJson(context, "/api/agent/workspace/platform-progress/$key")
    }
