/*
 * Builds a smart-fill request from a category, a query, sources and a confirm flag, then posts it
 * on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.templateSmartFill(
    context: Context,
    category: String,
    sources: List<String>,
    query: String,
    confirm: Boolean,
): JSONObject = withContext(Dispatchers.IO) {
    val arr = JSONArray()
    // Unlike the header save, sources go out unfiltered, blanks included, in the given order.
    for (s in sources) arr.put(s)
    val body = JSONObject()
        .put("category", category)
        .put("query", query)
        .put("sources", arr)
        .put("confirm", confirm)
    // This is the only post in these files that passes llmClient as an extra argument.
    postWorkspaceJson(context, "/api/agent/workspace/automation/templates/smart-fill", body, llmClient)
}
