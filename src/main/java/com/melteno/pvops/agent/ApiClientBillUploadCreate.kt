/*
 * Asks the upload service for the given platform to create an empty job, posting an empty JSON
 * object to the path from billUploadBase.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 上传结算单：新建一个空 job。 */
suspend fun billUploadCreate(context: Context, platform: String): JSONObject = withContext(Dispatchers.IO) {
    ApiClient.postWorkspaceJson(
        context,
        ApiClient.billUploadBase(platform) + "/create",
        JSONObject(),
        ApiClient.llmClient,
    )
}
