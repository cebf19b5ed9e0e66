package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject

internal suspend fun todoOverdueJson(force: Boolean, context: Context): JSONObject? {
    // force is always sent explicitly as 1 or 0, never omitted.
    val f = if (force) "force=1" else "force=0"
    return ApiClient.getWorkspaceJson(
        context,
        "/api/agent/workspace/todos/sla/overdue?$f",
        ApiClient.todoClient,
    )
}
