/*
 * Fetches the status of one bill-make job by putting jobId into the status path, doing the GET on
 * the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 结算单制作：按 job_id 查运行状态 */
suspend fun billMakeStatus(context: Context, jobId: String): JSONObject = withContext(Dispatchers.IO) {
    ApiClient.getWorkspaceJson(
        context,
        "/api/agent/workspace/automation/bill-make/status/$jobId",
    )
}
