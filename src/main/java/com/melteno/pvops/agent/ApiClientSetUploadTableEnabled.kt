/*
 * Turns an uploaded table on or off for one platform by posting its file id and the flag to the
 * workspace API on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun ApiClient.setUploadTableEnabled(context: Context, platform: String, fileId: String, enabled: Boolean): JSONObject {
    return withContext(Dispatchers.IO) {
        postWorkspaceJson(context, "/api/agent/workspace/upload-table/enable", JSONObject().put("platform", platform).put("file_id", fileId).put("enabled", enabled))
    }
}
