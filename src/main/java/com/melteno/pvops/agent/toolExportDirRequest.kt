/*
 * Posts the tool and export directory to the workspace export-dir path, returning
 * postWorkspaceJson's nullable reply.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 保存工具默认导出目录。 */

internal suspend fun toolExportDirRequest(
    tool: String?,
    exportDir: String?,
    context: Context,
): JSONObject? = withContext(Dispatchers.IO) {
    // In org.json, put with a null value removes the key, so a null tool or exportDir is absent
    // from the body rather than null.
    val body = JSONObject()
        .put("tool", tool)
        .put("export_dir", exportDir)
    ApiClient.postWorkspaceJson(context, "/api/agent/workspace/tools/export-dir", body)
}
