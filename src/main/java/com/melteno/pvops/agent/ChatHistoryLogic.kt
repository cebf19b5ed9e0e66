/*
 * Keeps multi-session chat history as an immutable snapshot (the current session id plus a list of
 * sessions) and converts it to and from a JSON string. Both parse and encode cap the data: at most
 * MAX_SESSIONS sessions, and only the last MAX_MESSAGES messages of each, passed through
 * slimMessage. The mutators rename, upsert, pin, remove and replace return new Snap values and
 * never modify the input. Except for rename, they re-sort the list through ordered, so pinned
 * sessions come first and then the newest. The remaining helpers produce sidebar titles, time
 * labels and a status mark.
 */
package com.melteno.pvops.agent

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/** 多会话历史（内存编码/解码）。 */
object ChatHistoryLogic {
    data class Session(
        val id: String,
        val title: String,
        val updatedAt: Long,
        val syncRemote: Boolean,
        val messages: List<JSONObject>,
        val remark: String = "",
        val pinned: Boolean = false,
    )
    data class Snap(val currentId: String, val sessions: List<Session>)

    /** 会话数上限 */
    const val MAX_SESSIONS = 40
    const val MAX_MESSAGES = 80
    const val MAX_CONTENT = 20000
    const val FILE_NAME = "pv_chat_history.json"

    fun newId(nowMs: Long) = "chat-$nowMs"
    fun empty() = Snap("", emptyList())

    /**
     * Blank or malformed input gives empty(). Entries that are not objects, or whose id is blank,
     * are skipped. The list is not re-sorted here, so take keeps the first MAX_SESSIONS in file
     * order. current_id is not checked against the parsed sessions.
     */
    fun parse(raw: String?): Snap {
        if (raw.isNullOrBlank()) return empty()
        return try {
            val root = JSONObject(raw)
            val arr = root.optJSONArray("sessions") ?: JSONArray()
            val sessions = mutableListOf<Session>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id").trim()
                if (id.isBlank()) continue
                sessions += Session(
                    id, o.optString("title").ifBlank { "新对话" }, o.optLong("updated_at"),
                    o.optBoolean("sync_remote"), messagesOf(o.optJSONArray("messages")),
                    o.optString("remark").trim(), o.optBoolean("pinned"),
                )
            }
            Snap(root.optString("current_id"), sessions.take(MAX_SESSIONS))
        } catch (_: Exception) { empty() }
    }

    /**
     * Keeps sessions in their current list order and trims each one's messages from the front, so
     * the newest messages survive.
     */
    fun encode(snap: Snap): String {
        val sessions = JSONArray()
        for (s in snap.sessions.take(MAX_SESSIONS)) {
            val msgs = JSONArray()
            s.messages.takeLast(MAX_MESSAGES).forEach { msgs.put(slimMessage(it)) }
            sessions.put(JSONObject()
                .put("id", s.id).put("title", s.title).put("updated_at", s.updatedAt)
                .put("sync_remote", s.syncRemote).put("remark", s.remark).put("pinned", s.pinned)
                .put("messages", msgs))
        }
        return JSONObject().put("current_id", snap.currentId).put("sessions", sessions).toString()
    }

    fun get(snap: Snap, id: String): Session? = snap.sessions.find { it.id == id }

    /** 备注优先，无则标题，再无则「新对话」 */
    fun displayTitle(session: Session): String = session.remark.trim().ifBlank { session.title.ifBlank { "新对话" } }

    /**
     * Index 0 is always the fixed new-chat entry, so label i+1 belongs to ordered(sessions)[i].
     */
    fun historyLabels(sessions: List<Session>): List<String> {
        val labels = mutableListOf("新对话")
        ordered(sessions).forEach { labels.add(displayTitle(it)) }
        return labels
    }

    /** 置顶在前，再按更新时间倒序 */
    fun ordered(sessions: List<Session>): List<Session> =
        sessions.sortedWith(compareByDescending<Session> { it.pinned }.thenByDescending { it.updatedAt })

    fun whenLabel(ms: Long): String {
        if (ms <= 0) return ""
        // Always formats in Shanghai time, whatever the device zone; zero or negative input gives
        // an empty label.
        val f = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        f.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        return f.format(Date(ms))
    }

    /** 侧栏右侧相对时：刚刚 / 5m / 3h / 2d */
    fun relTime(ms: Long, nowMs: Long = System.currentTimeMillis()): String {
        if (ms <= 0) return ""
        // A timestamp in the future clamps to 0 and shows 刚刚. Example: 3,700 s ago gives min 61,
        // then h 1, so the result is 1h; 90,000 s ago gives h 25, so the result is 1d.
        val d = ((nowMs - ms) / 1000L).coerceAtLeast(0L)
        if (d < 60) return "刚刚"
        val min = d / 60
        if (min < 60) return "${min}m"
        val h = min / 60
        if (h < 24) return "${h}h"
        return "${h / 24}d"
    }

    fun rename(snap: Snap, id: String, remark: String): Snap {
        // The return inside ifBlank exits rename, so a blank remark leaves snap unchanged.
        // Otherwise remark and title both become the trimmed text, and the list order is kept.
        val t = remark.trim().ifBlank { return snap }
        if (id.isBlank()) return snap
        return snap.copy(sessions = snap.sessions.map {
            if (it.id == id) it.copy(remark = t, title = t) else it
        })
    }

    /** 关闭过期 pending 后仍有非用户消息在等待则为 "spin"，否则按 noticed 给 "notice" 或空 */
    fun listMark(messages: List<JSONObject>, noticed: Boolean, nowMs: Long): String {
        // Returns spin if any non-user message is still flagged pending in the list that
        // closeDeadPending returns.
        val closed = PvAgentChatLogic.closeDeadPending(messages, nowMs)
        val spin = closed.any {
            it.optString("role") != "user" && it.optBoolean("pending")
        }
        return when { spin -> "spin"; noticed -> "notice"; else -> "" }
    }

    fun upsert(snap: Snap, session: Session): Snap {
        val rest = snap.sessions.filter { it.id != session.id }
        // Inserts the session or swaps it in for the entry with the same id, makes it current,
        // re-sorts, and then drops the lowest-ranked sessions beyond the cap.
        return Snap(session.id, ordered(listOf(session) + rest).take(MAX_SESSIONS))
    }

    fun pin(snap: Snap, id: String, on: Boolean): Snap {
        if (id.isBlank()) return snap
        return snap.copy(sessions = snap.sessions.map {
            if (it.id == id) it.copy(pinned = on) else it
        }.let { ordered(it) })
    }

    fun remove(snap: Snap, id: String): Snap {
        if (id.isBlank()) return snap
        val left = snap.sessions.filterNot { it.id == id }
        // Deleting the current session also clears currentId.
        val cur = if (snap.currentId == id) "" else snap.currentId
        return Snap(cur, ordered(left))
    }

    fun replace(snap: Snap, session: Session): Snap {
        // Unlike upsert, an unknown id leaves snap unchanged instead of adding the session.
        if (snap.sessions.none { it.id == session.id }) return snap
        val next = snap.sessions.map { if (it.id == session.id) session else it }
        return Snap(snap.currentId, ordered(next))
    }

    private fun messagesOf(arr: JSONArray?): List<JSONObject> {
        if (arr == null) return emptyList()
        val out = mutableListOf<JSONObject>()
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { out += slimMessage(it) }
        }
        // Each message is slimmed first, and then only the newest MAX_MESSAGES are kept.
        return out.takeLast(MAX_MESSAGES)
    }

    fun slimMessage(message: JSONObject): JSONObject {
        val content = message.optString("content")
        // Returns the same object when nothing needs trimming. Otherwise it builds a copy without
        // data_url or base64, with content cut to its first MAX_CONTENT characters.
        if (content.length <= MAX_CONTENT && !message.has("data_url") && !message.has("base64")) return message
        return JSONObject().apply {
            val keys = message.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                if (k == "data_url" || k == "base64") continue
                if (k == "content") put(k, content.take(MAX_CONTENT)) else put(k, message.opt(k))
            }
        }
    }
}
