package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.getTodoFollowup(
    context: Context,
    cat: String,
    force: Boolean,
): JSONObject? = withContext(Dispatchers.IO) {
    // Encoding stops spaces or slashes in cat from changing the path; for example, "a b/c" becomes
    // "a+b%2Fc".
    val enc = java.net.URLEncoder.encode(cat, "UTF-8")
    val f = if (force) "force=1" else "force=0"
    getWorkspaceJson(context, "/api/agent/workspace/todos/followup/$enc?$f", todoClient)
}
