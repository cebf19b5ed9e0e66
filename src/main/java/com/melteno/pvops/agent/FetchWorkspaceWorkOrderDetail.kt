package com.melteno.pvops.agent

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun getWorkspaceWorkOrderDetail(platform: String, woId: String, context: Context): JSONObject? =
    withContext(Dispatchers.IO) {
        // Both values are URL-encoded, so a slash becomes %2F and stays within one path segment,
        // while a space becomes a plus sign.
        val p = URLEncoder.encode(platform, "UTF-8")
        val w = URLEncoder.encode(woId, "UTF-8")
        ApiClient.getWorkspaceJson(
            context,
            "/api/agent/workspace/platform-progress/$p/work-orders/$w",
            ApiClient.todoClient,
        )
    }
