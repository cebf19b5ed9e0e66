package com.melteno.pvops.agent

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun todoUpcomingJson(
    before: String,
    force: Boolean,
    context: Context,
    days: Int,
): JSONObject? = withContext(Dispatchers.IO) {
    // Form encoding turns a space in before into "+".
    val b = URLEncoder.encode(before, "UTF-8")
    val f = if (force) "force=1" else "force=0"
    ApiClient.getWorkspaceJson(
        context,
        "/api/agent/workspace/todos/sla/upcoming?days=$days&before=$b&$f",
        ApiClient.todoClient,
    )
}
