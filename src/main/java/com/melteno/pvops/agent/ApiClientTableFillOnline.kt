/*
 * Starts an online table fill for a document URL by copying the sources and columns lists into
 * JSON arrays, always setting auto_enrich to true, and posting the body through downloadClient.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ApiClient.tableFillOnline(
    context: Context,
    docUrl: String,
    query: String,
    sources: List<String>,
    inspectId: String,
    columns: List<String>,
): JSONObject {
    return withContext(Dispatchers.IO) {
        val sourceArray = JSONArray()
        sources.forEach { sourceArray.put(it) }
        val columnArray = JSONArray()
        columns.forEach { columnArray.put(it) }
        val body = JSONObject()
            .put("doc_url", docUrl)
            .put("query", query)
            .put("auto_enrich", true)
            .put("sources", sourceArray)
        // A blank inspectId and an empty columns list are left out of the body, while sources is
        // sent even when the list is empty.
        if (inspectId.isNotBlank()) body.put("inspect_id", inspectId)
        if (columns.isNotEmpty()) body.put("columns", columnArray)
        postWorkspaceJson(context, "/api/agent/workspace/automation/table-fill/online", body, downloadClient)
    }
}
