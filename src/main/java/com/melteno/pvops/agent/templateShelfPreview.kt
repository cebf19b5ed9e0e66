/*
 * Fetches a preview of one shelf template as JSON, running on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.templateShelfPreview(context: Context, id: String): JSONObject = withContext(Dispatchers.IO) {
    // Form-encodes the id, so a space becomes a plus sign and an ampersand cannot break the query.
    val encId = URLEncoder.encode(id, "UTF-8")
    getWorkspaceJson(context, "/api/agent/workspace/automation/templates/shelf/preview?id=$encId")
}
