/*
 * Fetches sike progress for one job through a GET request whose query string carries the job id.
 */
package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject
import java.net.URLEncoder

internal suspend fun tableWriteSikeProgressRequest(jobId: String, context: Context): JSONObject? {
    // Encoding keeps characters such as spaces or ampersands in the job id from breaking the query
    // parameter.
    val encoded = URLEncoder.encode(jobId, "UTF-8")
    return ApiClient.getWorkspaceJson(context, "/api/agent/workspace/automation/table-write/sike/progress?job_id=$encoded")
}
