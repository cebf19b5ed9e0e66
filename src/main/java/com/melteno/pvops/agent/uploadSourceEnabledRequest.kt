/*
 * Posts a file id and its enabled flag to the upload-sources enable path, returning
 * postWorkspaceJson's nullable reply.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 切换上传来源文件的启用状态。 */

internal suspend fun uploadSourceEnabledRequest(
    fileId: String?,
    enabled: Boolean,
    context: Context,
): JSONObject? = withContext(Dispatchers.IO) {
    // A null fileId drops the key, because org.json's put removes the mapping for a null value.
    val body = JSONObject()
        .put("file_id", fileId)
        .put("enabled", enabled)
    ApiClient.postWorkspaceJson(context, "/api/agent/workspace/upload-sources/enable", body)
}
