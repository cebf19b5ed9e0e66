/*
 * Posts the export directory and naming style to the workspace in one call on the IO dispatcher
 * and returns the reply JSON.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 把导出目录和命名风格发给电脑保存。 */
suspend fun setBatchPdfPrefs(context: Context, exportDir: String, naming: String): JSONObject = withContext(Dispatchers.IO) {
    // Both values go out as given, with no blank check.
    ApiClient.postWorkspaceJson(context, "/api/agent/workspace/tools/export-prefs", JSONObject().put("export_dir", exportDir).put("naming", naming))
}
