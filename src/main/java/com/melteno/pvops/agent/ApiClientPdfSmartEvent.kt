/*
 * Fetches one smart event's JSON with a GET on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun ApiClient.pdfSmartEvent(context: Context, eid: String): JSONObject = withContext(Dispatchers.IO) {
    // eid is appended as the final path segment exactly as given.
    getWorkspaceJson(context, "/api/agent/workspace/automation/pdf/smart/event/" + eid)
}
