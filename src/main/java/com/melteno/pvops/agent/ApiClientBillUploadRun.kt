/*
 * Starts uploading for one job by posting its job_id to the platform's run path, built from
 * billUploadBase, on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 上传结算单：开始上传。 */
suspend fun billUploadRun(context: Context, platform: String, jobId: String): JSONObject = withContext(Dispatchers.IO) {
    val path = ApiClient.billUploadBase(platform) + "/run"
    val body = JSONObject().put("job_id", jobId)
    ApiClient.postWorkspaceJson(context, path, body, ApiClient.llmClient)
}
