/*
 * Asks the server to pause the agent reply for one chat.
 */
package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject

/**
 * Any failure becomes null.
 */
internal suspend fun pauseReplyCall(app: Context, chat: String): JSONObject? = runCatching {
    ApiClient.postPvAgentAction(app, "/api/agent/workspace/agent/pause", JSONObject().put("chat_id", chat))
}.getOrNull()
