/*
 * Posts a document URL to the table-fill inspect endpoint through downloadClient on the IO
 * dispatcher and returns the JSON object it yields.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun ApiClient.tableFillInspect(context: Context, docUrl: String): JSONObject {
    return withContext(Dispatchers.IO) {
        postWorkspaceJson(context, "/api/agent/workspace/automation/table-fill/inspect", JSONObject().put("doc_url", docUrl), downloadClient)
    }
}
