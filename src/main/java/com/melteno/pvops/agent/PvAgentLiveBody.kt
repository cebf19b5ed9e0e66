/*
 * Builds the live-poll query for one agent chat reply and passes it to getWorkspaceLive. No
 * request is made when the chat or reply id is blank.
 */
package com.melteno.pvops.agent

import android.content.Context
import java.net.URLEncoder
import org.json.JSONObject

internal suspend fun ApiClient.pvAgentLiveBody(
    chatId: String,
    replyId: String,
    contentLen: Int,
    thinkLen: Int,
    stepsSig: String,
    context: Context,
): JSONObject? {
    if (chatId.isBlank() || replyId.isBlank()) return null
    val path = buildString {
        append("/api/agent/workspace/agent/session/live?chat_id=")
        append(URLEncoder.encode(chatId, "UTF-8"))
        append("&reply_id=")
        append(URLEncoder.encode(replyId, "UTF-8"))
        append("&content_len=")
        // Negative lengths are clamped, so a contentLen of -5 is sent as content_len=0; the same
        // holds for think_len.
        append(contentLen.coerceAtLeast(0))
        append("&think_len=")
        append(thinkLen.coerceAtLeast(0))
        // When stepsSig is blank, the parameter is left out entirely rather than sent empty.
        if (stepsSig.isNotBlank()) {
            append("&steps_sig=")
            append(URLEncoder.encode(stepsSig, "UTF-8"))
        }
    }
    return getWorkspaceLive(context, path)
}
