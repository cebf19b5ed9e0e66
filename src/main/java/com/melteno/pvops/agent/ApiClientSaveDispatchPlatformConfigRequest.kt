package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// 源码：ApiClient.saveDispatchPlatformConfig。
internal suspend fun saveDispatchPlatformConfigRequest(
    platform: String,
    engineerIds: List<String>,
    enabled: Boolean,
    confirm: Boolean,
    times: List<String>?,
    itemIntervalSec: Int?,
    maxAssign: Int?,
    context: Context,
): JSONObject? = withContext(Dispatchers.IO) {
    // Trimmed and lowercased for the path, so " Foo " posts to .../platform/foo/config.
    val plat = platform.trim().lowercase()
    val body = JSONObject()
        .put(
            "engineer_ids",
            JSONArray().apply { engineerIds.forEach { put(it) } },
        )
        .put("enabled", enabled)
        .put("confirm", confirm)
    // Null optional arguments omit their keys instead of sending null, so the server receives only
    // the fields given.
    times?.let { lines -> body.put("times", JSONArray().apply { lines.forEach { put(it) } }) }
    itemIntervalSec?.let { body.put("item_interval_sec", it) }
    maxAssign?.let { body.put("max_assign", it) }
    ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/automation/dispatch/platform/$plat/config",
        body,
        ApiClient.todoClient,
    )
}
