/*
 * Fetches the workspace upload sources as JSON through getWorkspaceJson on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.uploadSources(context: Context): JSONObject = withContext(Dispatchers.IO) {
    getWorkspaceJson(context, "/api/agent/workspace/upload-sources")
}
