/*
 * Deletes a template shelf entry by posting its id.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The id is sent as-is in a JSON body, and the call runs on Dispatchers.IO.
 */
internal suspend fun templateShelfDeleteRequest(context: Context, id: String): JSONObject? = withContext(Dispatchers.IO) {
    val body = JSONObject().put("id", id)
    ApiClient.postWorkspaceJson(context, "/api/agent/workspace/automation/templates/shelf/delete", body)
}
