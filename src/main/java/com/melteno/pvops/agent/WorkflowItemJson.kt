/*
 * Fetches one automation workflow item on the IO dispatcher, sending the form-encoded id as the id
 * query parameter.
 */
package com.melteno.pvops.agent

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun workflowItemJson(id: String, context: Context): JSONObject? = withContext(Dispatchers.IO) {
    val qid = URLEncoder.encode(id, "UTF-8")
    ApiClient.getWorkspaceJson(context, "/api/agent/workspace/automation/workflow/item?id=$qid")
}
