/*
 * Builds a filtered households-list URL and fetches it with a GET on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun ApiClient.pdfSmartHouseholds(context: Context, q: String, disaster: String): JSONObject =
    withContext(Dispatchers.IO) {
        val params = mutableListOf<String>()
        // Blank filters are left out rather than sent empty, and values are form-encoded, so a
        // space becomes +.
        if (q.isNotBlank()) params += "q=${URLEncoder.encode(q, "UTF-8")}"
        if (disaster.isNotBlank()) params += "disaster=${URLEncoder.encode(disaster, "UTF-8")}"
        val path = buildString {
            append("/api/agent/workspace/automation/pdf/smart/households")
            // The ? is added only when a filter remains, so q "a b" with a blank disaster gives
            // households?q=a+b.
            if (params.isNotEmpty()) append("?").append(params.joinToString("&"))
        }
        getWorkspaceJson(context, path)
    }
