/*
 * Posts a free-text query to the table-fill from-query endpoint on the IO dispatcher, sending it
 * through llmClient instead of the default client.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun ApiClient.tableFillFromQuery(context: Context, query: String): JSONObject {
    return withContext(Dispatchers.IO) {
        postWorkspaceJson(context, "/api/agent/workspace/automation/table-fill/from-query", JSONObject().put("query", query), llmClient)
    }
}
