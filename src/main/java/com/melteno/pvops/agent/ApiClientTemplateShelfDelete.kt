package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject

internal suspend fun templateShelfDeleteRequest(context: Context, id: String): JSONObject? {
    // The shelf entry is named only by its id in the body.
    val body = JSONObject().put("id", id)
    return ApiClient.postWorkspaceJson(context, "/api/agent/workspace/automation/templates/shelf/delete", body)
}
