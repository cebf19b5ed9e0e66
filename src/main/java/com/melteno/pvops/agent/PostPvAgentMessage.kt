/*
 * Builds a JSON body holding the content, the attachment objects and a fixed "home" value of
 * "phone", then posts it to the agent message endpoint using the LLM HTTP client.
 */
package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

suspend fun postPvAgentMessage(
    attachments: List<JSONObject>,
    content: String,
    chatId: String,
    context: Context,
): JSONObject {
    val arr = JSONArray().apply { attachments.forEach { put(it) } }
    val body =
        JSONObject()
            .put("content", content)
            .put("attachments", arr)
            .put("home", "phone")
    // A blank chat id leaves out the chat_id key entirely.
    if (chatId.isNotBlank()) body.put("chat_id", chatId)
    return ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/agent/message",
        body,
        ApiClient.llmClient,
    )
}
