/*
 * Starts a one-shot curve automation run, optionally as a dry run. It then waits on the started
 * job through waitWorkspaceJob and returns its JSON.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * withContext moves the blocking network work onto the IO dispatcher.
 */
suspend fun runOmCurveOneshotBody(context: Context, dryRun: Boolean): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("oneshot", true)
        .put("dry_run", dryRun)
    val started = ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/automation/curve/skyworth/auto/run",
        body,
    )
    ApiClient.waitWorkspaceJob(context, started)
}
