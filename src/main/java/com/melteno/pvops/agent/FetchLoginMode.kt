/*
 * Reads whether the workspace allows manual login only, returning null when the reply reports ok
 * false.
 */
package com.melteno.pvops.agent

import android.content.Context

internal fun fetchLoginMode(context: Context): Boolean? {
    val obj = ApiClient.getWorkspaceJson(context, "/api/agent/workspace/login-mode")
        .takeIf { it.optBoolean("ok", true) } ?: return null
    return obj.optBoolean("manual_only", false)
}
