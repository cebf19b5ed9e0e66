/*
 * Submits a curve preview for one guid, then suspends on the IO dispatcher until that workspace
 * job completes and returns its final JSON.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Skyworth OM 曲线预检：提交任务后等待结果。 */
suspend fun previewOmCurveAudit(
    context: Context,
    guid: String,
): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject().put("guid", guid)
    val accepted =
        ApiClient.postWorkspaceJson(
            context,
            "/api/agent/workspace/automation/curve/skyworth/preview",
            body,
        )
    ApiClient.waitWorkspaceJob(context, accepted)
}
