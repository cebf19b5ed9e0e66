package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.getDispatchPlatform(context: Context, platform: String): JSONObject =
    withContext(Dispatchers.IO) {
        // The platform is trimmed and lowercased, so " Abc " requests .../platform/abc.
        getWorkspaceJson(
            context,
            "/api/agent/workspace/automation/dispatch/platform/${platform.trim().lowercase()}",
            todoClient,
        )
    }
