package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject

internal suspend fun tableWriteSourceOptionsRequest(context: Context): JSONObject? {
    // GET with no parameters, returned as getWorkspaceJson gives it.
    return ApiClient.getWorkspaceJson(context, "/api/agent/workspace/automation/table-write/source-options")
}
