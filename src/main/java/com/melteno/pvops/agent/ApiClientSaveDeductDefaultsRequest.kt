package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject

// 源码：ApiClient.saveDeductDefaults。
internal suspend fun saveDeductDefaultsRequest(context: Context, body: JSONObject): JSONObject? =
    ApiClient.postWorkspaceJson(context, "/api/agent/workspace/automation/deduct/defaults", body)
