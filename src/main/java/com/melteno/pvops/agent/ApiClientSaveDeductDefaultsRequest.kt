package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 源码：ApiClient.saveDeductDefaults。
internal suspend fun saveDeductDefaultsRequest(context: Context, body: JSONObject): JSONObject? =
    withContext(Dispatchers.IO) { ApiClient.postWorkspaceJson(context, "/api/agent/workspace/automation/deduct/defaults", body) }
