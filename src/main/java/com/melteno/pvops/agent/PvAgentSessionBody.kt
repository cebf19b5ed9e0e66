/*
 * Builds the phone home session path, with chats=0 and resume sent as 1 or 0, and fetches it
 * through getWorkspaceJson.
 */
package com.melteno.pvops.agent

import android.content.Context
import java.net.URLEncoder
import org.json.JSONObject

internal fun ApiClient.pvAgentSessionBody(
    chatId: String,
    resume: Boolean,
    context: Context,
): JSONObject? {
    val id = URLEncoder.encode(chatId, "UTF-8")
    val r = if (resume) "1" else "0"
    // A blank chat id drops the id parameter instead of sending it with an empty value.
    val path = if (chatId.isBlank()) {
        "/api/agent/workspace/agent/session?chats=0&resume=$r&home=phone"
    } else {
        "/api/agent/workspace/agent/session?id=$id&chats=0&resume=$r&home=phone"
    }
    return getWorkspaceJson(context, path)
}
