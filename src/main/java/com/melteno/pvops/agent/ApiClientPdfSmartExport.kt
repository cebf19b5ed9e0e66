/*
 * Requests a smart export for the chosen households and events as a JSON POST on the IO
 * dispatcher, passing the preview flag through unchanged.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.pdfSmartExport(
    householdIds: List<String>,
    eventIds: List<String>,
    preview: Boolean,
    context: Context,
): JSONObject = withContext(Dispatchers.IO) {
    // For example, householdIds ["h1"], an empty eventIds and preview true give
    // {"household_ids":["h1"],"event_ids":[],"preview":true}.
    val body = JSONObject()
        .put("household_ids", JSONArray(householdIds))
        .put("event_ids", JSONArray(eventIds))
        .put("preview", preview)
    postWorkspaceJson(
        context,
        "/api/agent/workspace/automation/pdf/smart/export",
        body,
        llmClient,
    )
}
