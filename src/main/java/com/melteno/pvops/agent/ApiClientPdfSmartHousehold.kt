/*
 * Fetches one household's smart JSON with a GET on the IO dispatcher, in the same way as
 * pdfSmartEvent.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun ApiClient.pdfSmartHousehold(context: Context, hid: String): JSONObject = withContext(Dispatchers.IO) {
    // hid is appended as the final path segment exactly as given.
    getWorkspaceJson(context, "/api/agent/workspace/automation/pdf/smart/household/" + hid)
}
