/*
 * Asks the server for a new phone chat session. On success it adopts the returned id, clears
 * messages, persists and repaints; with no id it restores the previous session id.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

/** 在服务端新开会话；拿不到会话 id 时恢复原会话 */
internal class StartNewChatTask(
    private val app: android.content.Context,
    private val fragment: PvAgentFragment,
    private val previous: String
) {
    suspend fun run() {
                    val envelope = ApiClient.postPvAgentAction(
                        app,
                        "/api/agent/workspace/agent/chats/new?home=phone",
                        JSONObject().put("home", "phone")
                    )
                    // The result is applied only while sessionId is still blank, so an id set
                    // during the request is kept.
                    if (!fragment.uiAlive() || !fragment.sessionId.isBlank()) return
                    val id = envelope?.optString("session_id").orEmpty()
                    if (id.isBlank()) {
                        fragment.sessionId = previous
                        return
                    }
                    fragment.sessionId = id
                    fragment.syncRemote = true
                    // Messages are cleared before persistSession, so the new session is saved
                    // empty.
                    fragment.messages.clear()
                    fragment.persistSession()
                    fragment.paintChat()
    }
}
