/*
 * Returns the home bundle's automation object, or null if either is missing.
 */
package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject

internal suspend fun workspaceAutomationJson(context: Context): JSONObject? {
    return ApiClient.getWorkspaceHomeBundle(context)?.optJSONObject("automation")
}
