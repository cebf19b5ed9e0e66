package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// POST 本单位概况。
internal suspend fun saveOrgProfileRequest(context: Context, body: JSONObject): JSONObject? =
    withContext(Dispatchers.IO) { ApiClient.postWorkspaceJson(context, "/api/agent/workspace/org-profile", body) }
