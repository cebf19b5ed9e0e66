/*
 * Asks the workspace automation service to pause an invoice-annex job, posting its id as job_id in
 * a JSON body on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiClient.invoiceAnnexPause(context: Context, jobId: String): JSONObject =
    withContext(Dispatchers.IO) {
        postWorkspaceJson(context, "/api/agent/workspace/automation/invoice-annex/pause", JSONObject().put("job_id", jobId))
    }
