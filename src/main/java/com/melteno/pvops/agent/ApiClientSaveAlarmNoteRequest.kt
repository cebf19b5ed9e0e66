/*
 * Saves a generation alarm's note by posting its id and text as JSON to the workspace endpoint.
 */
package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject

// 源码：ApiClient.saveAlarmNote。
internal suspend fun saveAlarmNoteRequest(context: Context, id: String, text: String): JSONObject? {
    val body = JSONObject().put("id", id).put("text", text)
    return ApiClient.postWorkspaceJson(context, "/api/agent/workspace/generation-alarms/note", body)
}
