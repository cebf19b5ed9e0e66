/*
 * Saves table-write source preferences by posting the source list and the unmask_name flag as JSON
 * on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun tableWriteSaveSources(
    context: Context,
    sources: List<String>,
    unmaskName: Boolean,
): JSONObject = withContext(Dispatchers.IO) {
    val arr = JSONArray()
    // List order is kept, and an empty list posts an empty array.
    for (s in sources) arr.put(s)
    val body = JSONObject()
        .put("sources", arr)
        .put("unmask_name", unmaskName)
    ApiClient.postWorkspaceJson(context, "/api/agent/workspace/automation/table-write/source-prefs", body)
}
