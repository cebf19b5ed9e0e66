/*
 * Asks the workspace to delete one uploaded table, posting its platform and file id as JSON.
 */
package com.melteno.pvops.agent

import android.content.Context

import org.json.JSONObject

internal suspend fun deleteUploadTableBody(context: Context, platform: String, fileId: String): JSONObject {
        return ApiClient.postWorkspaceJson(
            context,
            "/api/agent/workspace/upload-table/delete",
            JSONObject().put("platform", platform).put("file_id", fileId)
        )
    }
