package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 保存逆变器曲线自动采集设置。 */

internal suspend fun omCurveAutoRequest(
    enabled: Boolean,
    confirm: Boolean,
    times: List<String>?,
    itemIntervalSec: Int?,
    context: Context,
): JSONObject? = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("enabled", enabled)
        .put("confirm", confirm)
    // A null list omits times, while an empty list still sends an empty array.
    if (times != null) {
        val arr = JSONArray()
        for (t in times) arr.put(t)
        body.put("times", arr)
    }
    // The interval, in seconds, is sent only when given.
    if (itemIntervalSec != null) body.put("item_interval_sec", itemIntervalSec)
    ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/automation/curve/skyworth/auto",
        body,
        ApiClient.todoClient,
    )
}
