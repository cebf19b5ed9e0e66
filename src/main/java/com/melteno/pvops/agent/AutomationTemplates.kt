/*
 * Fetches the automation templates by trying the shelf path, then hub, then the plain templates
 * path, returning the first non-null response, or null if all three give null.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun automationTemplates(context: Context): JSONObject? = withContext(Dispatchers.IO) {
    ApiClient.getWorkspaceJson(context, "/api/agent/workspace/automation/templates/shelf")
        ?: ApiClient.getWorkspaceJson(context, "/api/agent/workspace/automation/templates/hub")
        ?: ApiClient.getWorkspaceJson(context, "/api/agent/workspace/automation/templates")
}
