/*
 * Fetches the preview of one named file in a bill-make job; jobId goes into the path unencoded.
 */
package com.melteno.pvops.agent

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun billMakePreview(context: Context, jobId: String, filename: String): JSONObject? = withContext(Dispatchers.IO) {
    // URLEncoder does form encoding, which turns spaces into plus signs, so they are rewritten as
    // %20 to fit a path segment.
    val enc = URLEncoder.encode(filename, "UTF-8").replace("+", "%20")
    ApiClient.getWorkspaceJson(
        context,
        "/api/agent/workspace/automation/bill-make/preview/$jobId/$enc",
    )
}
