/*
 * Reads platform maintenance alerts from the workspace endpoint on the IO dispatcher and maps each
 * usable entry to a MaintAlert. A missing response or a missing "alerts" array gives an empty
 * list.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchPlatformMaintenanceAlerts(context: Context): List<ApiClient.MaintAlert> = withContext(Dispatchers.IO) {
    val j = ApiClient.getWorkspaceJson(context, "/api/agent/workspace/platform-maintenance") ?: return@withContext emptyList()
    val arr = j.optJSONArray("alerts") ?: return@withContext emptyList()
    val list = mutableListOf<ApiClient.MaintAlert>()
    for (i in 0 until arr.length()) {
        // Skips non-object entries and blank keys. A blank body or path gets a fixed default.
        val o = arr.optJSONObject(i) ?: continue
        val key = o.optString("")
        if (key.isBlank()) continue
        val title = o.optString("title").ifBlank { "" }
        val body = o.optString("body").ifBlank { "已开通平台检测到维护或升级" }
        val path = o.optString("path").ifBlank { "/status-monitor" }
        list.add(ApiClient.MaintAlert(key, title, body, path))
    }
    list
}
