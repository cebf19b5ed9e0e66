/*
 * Fetches export preferences from the workspace on the IO dispatcher, without naming a client for
 * getWorkspaceJson.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.getBatchPdfPrefs(context: Context): JSONObject =
    withContext(Dispatchers.IO) {
        getWorkspaceJson(context, "/api/agent/workspace/tools/export-prefs")
    }
