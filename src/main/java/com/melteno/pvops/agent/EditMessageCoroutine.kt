/*
 * Sends the new content for the message id to the revise endpoint. A response containing a reply
 * object triggers reload(true); any other response is handled as a send result for that message.
 */
package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject

internal class EditMessageCoroutine(
    private val app: Context,
    private val message: JSONObject,
    private val text: String,
    private val fragment: PvAgentFragment,
) {
    suspend fun run() {
        val response = ApiClient.postPvAgentAction(
            app,
            "/api/agent/workspace/agent/message/revise",
            JSONObject().put("id", message.optString("id")).put("content", text),
        )
        if (response?.optJSONObject("reply") != null) fragment.reload(true)
        else fragment.applySendResult(response, message.optString("id"))
    }
}
