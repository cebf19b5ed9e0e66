/*
 * Starts an invoice-annex run for one job, posting the job id, region, date range and all-dates
 * flag as one JSON body on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiClient.invoiceAnnexRun(context: Context, jobId: String, region: String, dateFrom: String, dateTo: String, allDates: Boolean): JSONObject =
    withContext(Dispatchers.IO) {
        postWorkspaceJson(
            context,
            "/api/agent/workspace/automation/invoice-annex/run",
            JSONObject()
                .put("job_id", jobId)
                .put("region", region)
                .put("date_from", dateFrom)
                .put("date_to", dateTo)
                .put("all_dates", allDates),
            timeoutClient = llmClient,
        )
    }
