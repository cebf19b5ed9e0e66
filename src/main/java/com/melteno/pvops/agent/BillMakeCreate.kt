/*
 * Starts a bill-make job by posting an empty JSON object to the create endpoint over
 * ApiClient.llmClient; the response may be null.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun billMakeCreate(context: Context): JSONObject? = withContext(Dispatchers.IO) {
    ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/automation/bill-make/create",
        JSONObject(),
        ApiClient.llmClient,
    )
}
