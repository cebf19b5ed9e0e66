/*
 * Asks the workspace for the export directory of a named tool and returns the JSON reply.
 */
package com.melteno.pvops.agent

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.toolExportDir(context: Context, tool: String): JSONObject = withContext(Dispatchers.IO) {
    // Form-encodes the tool name so characters such as & or = stay inside the query value.
    val q = URLEncoder.encode(tool, "UTF-8")
    getWorkspaceJson(context, "/api/agent/workspace/tools/export-dir?tool=$q")
}
