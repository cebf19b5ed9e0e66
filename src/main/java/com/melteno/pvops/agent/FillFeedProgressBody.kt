/*
 * Fetches the progress of a fill-feed automation job from the workspace with a GET on the IO
 * dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun fillFeedProgressBody(jobId: String, context: Context): JSONObject = withContext(Dispatchers.IO) {
            // The job id is URL-encoded for the query string, so "a b" is sent as "a+b".
            ApiClient.getWorkspaceJson(
                context,
                "/api/agent/workspace/automation/fill-feed/progress?job_id=${URLEncoder.encode(jobId, "UTF-8")}",
            )
        }
