/*
 * Renames an uploaded table file for one platform through the workspace JSON endpoint and returns
 * the backend reply that postWorkspaceJson gives back.
 */
package com.melteno.pvops.agent

import android.content.Context

import org.json.JSONObject

suspend fun renameUploadTableBody(
    context: Context,
    platform: String,
    fileId: String,
    filename: String,
): JSONObject {
    val body = JSONObject()
        .put("platform", platform)
        .put("file_id", fileId)
        .put("filename", filename)
    return ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/upload-table/rename",
        body,
    )
}
