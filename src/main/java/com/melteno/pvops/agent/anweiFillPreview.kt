/*
 * Fetches the preview of one file of an anwei-fill job, addressed by jobId and filename as path
 * segments.
 */
package com.melteno.pvops.agent

import android.content.Context

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun anweiFillPreview(
    context: Context,
    jobId: String,
    filename: String,
): JSONObject =
    withContext(Dispatchers.IO) {
        // URLEncoder form-encodes spaces as plus, so swapping to %20 makes them valid in a path,
        // e.g. "a b.xlsx" becomes "a%20b.xlsx"; literal plus signs are already %2B.
        val encoded = URLEncoder.encode(filename, "UTF-8").replace("+", "%20")
        ApiClient.getWorkspaceJson(
            context,
            "/api/agent/workspace/automation/anwei-fill/preview/$jobId/$encoded",
        )
    }
