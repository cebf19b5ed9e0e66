/*
 * Wraps one ChatHistoryStore.saveCurrent call in a Runnable, so a session snapshot captured at
 * construction can be written later on another thread.
 */
package com.melteno.pvops.agent

/** 会话快照写盘 */
internal class PersistSessionTask(
    private val ctx: android.content.Context,
    private val id: String,
    private val snap: List<org.json.JSONObject>,
    private val remote: Boolean,
    private val ticket: Long
) : Runnable {
    override fun run() {
        ChatHistoryStore.saveCurrent(ctx, id, snap, remote, ticket = ticket)
    }
}
