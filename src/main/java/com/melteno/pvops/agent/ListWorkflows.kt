/*
 * Searches workflows by text, kind and actor through getWorkspaceJson and returns its JSON object
 * unchanged, null included.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder

suspend fun ApiClient.listWorkflows(
    context: Context,
    q: String,
    kind: String,
    actor: String,
    limit: Int = 40,
): JSONObject? = withContext(Dispatchers.IO) {
    // Each filter is form-encoded, so a q of "solar inverter" becomes solar+inverter and a stray &
    // cannot split the query.
    val encQ = URLEncoder.encode(q, "UTF-8")
    val encK = URLEncoder.encode(kind, "UTF-8")
    val encA = URLEncoder.encode(actor, "UTF-8")
    ApiClient.getWorkspaceJson(
        context,
        "/api/agent/workspace/automation/workflow?q=$encQ&kind=$encK&actor=$encA&limit=$limit"
    )
}
