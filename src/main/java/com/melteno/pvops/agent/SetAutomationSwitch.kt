package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 开关一项自动化任务;可选字段为空时不发。 */
suspend fun setAutomationSwitch(
    kind: String,
    enabled: Boolean,
    confirm: Boolean,
    platform: String?,
    times: List<String>?,
    itemIntervalSec: Int?,
    engineerIds: List<String>?,
    context: Context,
): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject().put("kind", kind).put("enabled", enabled).put("confirm", confirm)
    // A blank platform is omitted, but lists and numbers are omitted only when null: an empty
    // times list is still sent as [].
    if (!platform.isNullOrBlank()) body.put("platform", platform)
    if (times != null) body.put("times", JSONArray().apply { times.forEach { put(it) } })
    if (itemIntervalSec != null) body.put("item_interval_sec", itemIntervalSec)
    if (engineerIds != null) body.put("engineer_ids", JSONArray().apply { engineerIds.forEach { put(it) } })
    ApiClient.postWorkspaceJson(context, "/api/agent/workspace/automation/switches", body, ApiClient.todoClient)
}
