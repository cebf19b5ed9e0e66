package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.getTemplateLibraryList(context: Context): JSONObject? = withContext(Dispatchers.IO) {
    // Fall back to the plain template list when the hub endpoint yields nothing
    getWorkspaceJson(context, "/api/agent/workspace/automation/templates/hub")
        ?: getWorkspaceJson(context, "/api/agent/workspace/automation/templates")
}
