package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiClient.omCurveHumanBody(force: Boolean, context: Context): JSONObject? = withContext(Dispatchers.IO) {
    val q = if (force) "force=1" else "force=0"
    val start = getWorkspaceJson(
        context,
        "/api/agent/workspace/automation/curve/human?$q",
        client = todoClient,
    )
    // Starts a server-side job, then waits for its result.
    waitWorkspaceJob(context, start)
}
