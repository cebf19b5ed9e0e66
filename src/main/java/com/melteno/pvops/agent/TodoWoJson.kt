package com.melteno.pvops.agent

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun todoWoJson(
    platform: String,
    woId: String,
    force: Boolean,
    context: Context,
): JSONObject? = withContext(Dispatchers.IO) {
    // Form encoding turns a "/" in either value into %2F, so neither value can add a path segment.
    val p = URLEncoder.encode(platform, "UTF-8")
    val w = URLEncoder.encode(woId, "UTF-8")
    val f = if (force) "force=1" else "force=0"
    ApiClient.getWorkspaceJson(
        context,
        "/api/agent/workspace/todos/wo/$p/$w?$f",
        ApiClient.todoClient,
    )
}
