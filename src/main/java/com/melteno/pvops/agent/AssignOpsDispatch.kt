package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun assignOpsDispatch(context: Context, woId: String, confirm: Boolean): JSONObject? = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("wo_id", woId)
        .put("confirm", confirm)
        .put("platform", "ops")
    ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/automation/dispatch/ops/assign",
        body,
        ApiClient.todoClient,
    )
}
