package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun todoOverdueJson(force: Boolean, context: Context): JSONObject? = withContext(Dispatchers.IO) {
    // force is always sent explicitly as 1 or 0, never omitted.
    val f = if (force) "force=1" else "force=0"
    ApiClient.getWorkspaceJson(
        context,
        "/api/agent/workspace/todos/sla/overdue?$f",
        ApiClient.todoClient,
    )
}
