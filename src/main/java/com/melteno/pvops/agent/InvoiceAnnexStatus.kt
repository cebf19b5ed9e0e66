/*
 * Reads the current status of an invoice-annex job as JSON by GET on the IO dispatcher, with the
 * job id placed directly in the path.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiClient.invoiceAnnexStatus(context: Context, jobId: String): JSONObject =
    withContext(Dispatchers.IO) {
        getWorkspaceJson(context, "/api/agent/workspace/automation/invoice-annex/status/$jobId")
    }
