/*
 * Asks the backend for one system's login status, and retries once after a forced workshop refresh
 * from the hub.
 */
package com.melteno.pvops.agent

import android.content.Context

import org.json.JSONObject

suspend fun refreshLoginStatusBody(system: String, context: Context): JSONObject? {
    val body = JSONObject().put("system", system).toString()
    val first = ApiClient.postRefreshStatus(context, body)
    if (first != null) return first
    val pulled = ApiClient.refreshWorkshopFromHub(context, true)
    // A failed hub pull returns null without posting a second time.
    if (!pulled) return null
    return ApiClient.postRefreshStatus(context, body)
}
