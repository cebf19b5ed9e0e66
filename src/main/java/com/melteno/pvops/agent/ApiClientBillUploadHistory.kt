/*
 * Reads recent upload history for a platform; the limit of 20 is fixed in the query string, not a
 * parameter.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 上传结算单：最近历史（最多 20 条） */
suspend fun billUploadHistory(context: Context, platform: String): JSONObject = withContext(Dispatchers.IO) {
    ApiClient.getWorkspaceJson(
        context,
        ApiClient.billUploadBase(platform) + "/history?limit=20",
    )
}
