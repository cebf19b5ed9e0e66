/*
 * Posts the text and job id as a JSON body to the invoice-annex lines endpoint on the IO
 * dispatcher through ApiClient.llmClient, then returns the JSON reply or null.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun invoiceAnnexLines(context: Context, text: String, jobId: String): JSONObject? =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("text", text).put("job_id", jobId)
        ApiClient.postWorkspaceJson(
            context,
            "/api/agent/workspace/automation/invoice-annex/lines",
            body,
            ApiClient.llmClient,
        )
    }
