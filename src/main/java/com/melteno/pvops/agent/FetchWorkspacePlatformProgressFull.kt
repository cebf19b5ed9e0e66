/*
 * Requests the full platform progress with both the full and task_focus flags set, running the
 * call on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun getWorkspacePlatformProgressFull(context: Context): JSONObject? =
    withContext(Dispatchers.IO) {
        ApiClient.getWorkspaceJson(context, "/api/agent/workspace/platform-progress?full=1&task_focus=1")
    }
