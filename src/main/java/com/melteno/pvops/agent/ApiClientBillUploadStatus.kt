/*
 * Gets the progress of one upload job with a GET to the platform's status path, ending in the job
 * id.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 上传结算单：查进度 */
suspend fun billUploadStatus(context: Context, platform: String, jobId: String): JSONObject = withContext(Dispatchers.IO) {
    ApiClient.getWorkspaceJson(
        context,
        ApiClient.billUploadBase(platform) + "/status/" + jobId,
    )
}
