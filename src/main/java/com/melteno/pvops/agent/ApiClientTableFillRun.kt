/*
 * Runs a table-fill job by posting its job id, its query and a JSON array of sources through
 * llmClient on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ApiClient.tableFillRun(sources: List<String>, context: Context, jobId: String, query: String): JSONObject {
    return withContext(Dispatchers.IO) {
        // Sources keep their list order, and an empty list still sends an empty array rather than
        // leaving the key out.
        val sourceArray = JSONArray()
        sources.forEach { sourceArray.put(it) }
        postWorkspaceJson(
            context,
            "/api/agent/workspace/automation/table-fill/run",
            JSONObject()
                .put("job_id", jobId)
                .put("query", query)
                .put("sources", sourceArray),
            llmClient
        )
    }
}
