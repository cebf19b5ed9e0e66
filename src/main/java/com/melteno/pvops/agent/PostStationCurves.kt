/*
 * Submits a station power-curve request for a day, month or year. It runs on the IO dispatcher and
 * suspends until the workspace job finishes, returning the job's final JSON rather than the
 * acceptance reply.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 电站功率曲线（日/月/年）：提交任务后等待结果。 */
suspend fun postStationCurves(
    context: Context,
    platform: String,
    powerNo: String,
    psGuid: String,
    orderGuid: String,
    nbSn: String,
    day: String,
    month: String,
    year: String,
    force: Boolean,
): JSONObject = withContext(Dispatchers.IO) {
    val body =
        JSONObject()
            .put("platform", platform)
            .put("power_no", powerNo)
            .put("ps_guid", psGuid)
            .put("order_guid", orderGuid)
            .put("", nbSn)
            .put("day", day)
            .put("month", month)
            .put("year", year)
            .put("force", force)
    val accepted =
        ApiClient.postWorkspaceJson(
            context,
            "/api/agent/workspace/station-curves",
            body,
        )
    // The acceptance reply from the POST is what the job waiter needs, so the submit must come
    // first.
    ApiClient.waitWorkspaceJob(context, accepted)
}
