package com.melteno.pvops.agent

import android.content.Context

import org.json.JSONObject

suspend fun runOpsAutoDispatchBody(context: Context, dryRun: Boolean): JSONObject {
    val body = JSONObject()
        .put("dry_run", dryRun)
        .put("oneshot", true)
    return ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/automation/dispatch/ops/auto-run",
        body,
        ApiClient.todoClient,
    )
}
