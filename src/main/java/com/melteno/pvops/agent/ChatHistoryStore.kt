/*
 * Keeps multi-session chat history in one JSON file in the app's files directory, with parsing,
 * encoding and list edits left to ChatHistoryLogic. Every mutating call takes ioLock, reloads the
 * whole file, builds a new snapshot and writes it back, so changes in this process never
 * interleave between load and write. load itself takes no lock.
 */
package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * 多会话聊天历史（JSON 文件持久化）。规则逻辑见 [ChatHistoryLogic]。
 */
object ChatHistoryStore {
    private const val FILE = "pv_chat_history.json"

    // 写入代次仲裁：带 ticket 的写入若早于已记录的最新 ticket 则丢弃，
    // 避免迟到的旧快照覆盖新数据；ticket 为 Long.MAX_VALUE 时不参与仲裁。
    private val ioLock = Any()
    /**
     * Highest ticket accepted so far, starting at 0; it is only ever raised.
     */
    private var newestTicket = 0L

    fun load(context: Context): ChatHistoryLogic.Snap {
        val file = File(context.filesDir, FILE)
        if (!file.isFile) return ChatHistoryLogic.empty()
        return ChatHistoryLogic.parse(runCatching { file.readText() }.getOrNull())
    }

    fun saveCurrent(
        context: Context,
        id: String,
        messages: List<JSONObject>,
        syncRemote: Boolean,
        nowMs: Long = System.currentTimeMillis(),
        ticket: Long = Long.MAX_VALUE,
    ) {
        // A blank id returns before the lock, so it never advances newestTicket.
        if (id.isBlank()) return
        synchronized(ioLock) {
            if (ticket != Long.MAX_VALUE) {
                // The check is strictly less-than, so equal tickets both pass. For example, with 5
                // recorded, ticket 4 is dropped and 5 is written again.
                if (ticket < newestTicket) return
                newestTicket = ticket
            }
            val snap = load(context)
            val known = ChatHistoryLogic.get(snap, id)
            // When nothing changed, it returns without writing, so updatedAt keeps its old value.
            if (known != null && known.syncRemote == syncRemote &&
                PvAgentChatLogic.threadSig(known.messages) == PvAgentChatLogic.threadSig(messages)) return
            val remark = known?.remark.orEmpty()
            val auto = PvAgentChatLogic.sessionTitle(messages)
            // Title prefers the stored remark and falls back to the title derived from the
            // messages. Messages are re-parsed from their text, so later edits to the caller's
            // objects don't reach the saved snapshot.
            val next = ChatHistoryLogic.Session(
                id = id,
                title = remark.ifBlank { auto },
                updatedAt = nowMs,
                syncRemote = syncRemote,
                messages = messages.map { JSONObject(it.toString()) },
                remark = remark,
                pinned = (known != null && known.pinned), // 覆盖内容不改变置顶状态
            )
            write(context, ChatHistoryLogic.upsert(snap, next))
        }
    }

    /** 覆盖已有会话的消息；会话不存在时不做任何事。 */
    fun replaceMessages(
        context: Context,
        id: String,
        messages: List<JSONObject>,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        synchronized(ioLock) {
            val snap = load(context)
            val known = ChatHistoryLogic.get(snap, id) ?: return
            // Only updatedAt and messages change here; title, remark, pin and sync flag stay as
            // stored.
            if (PvAgentChatLogic.threadSig(known.messages) == PvAgentChatLogic.threadSig(messages)) return
            write(context, ChatHistoryLogic.replace(snap, known.copy(
                updatedAt = nowMs,
                messages = messages.map { JSONObject(it.toString()) },
            )))
        }
    }

    fun rename(
        context: Context,
        id: String,
        remark: String,
    ) {
        synchronized(ioLock) {
            val snap = load(context)
            write(context, ChatHistoryLogic.rename(snap, id, remark))
        }
    }

    /** 设置置顶状态 */
    fun pin(
        context: Context,
        id: String,
        on: Boolean,
    ) {
        synchronized(ioLock) {
            val snap = load(context)
            write(context, ChatHistoryLogic.pin(snap, id, on))
        }
    }

    fun remove(context: Context, id: String) {
        synchronized(ioLock) {
            val snap = load(context)
            write(context, ChatHistoryLogic.remove(snap, id))
        }
    }

    private fun write(context: Context, snap: ChatHistoryLogic.Snap) {
        // Write errors are swallowed, so callers get no signal, and a ticket may already have
        // advanced for a write that failed.
        runCatching { File(context.filesDir, FILE).writeText(ChatHistoryLogic.encode(snap)) }
    }
}
