/*
 * Keeps a persisted set of chat ids whose background answer has arrived, and decides per check
 * whether one chat's latest question has been answered. The set is stored as one newline-joined
 * string in private SharedPreferences; add and dismiss read it, apply the pure remember or forget
 * step, and write it back. look is the decision entry: it drops a chat that is on screen, compares
 * the server reading through answered while local replies are pending, and otherwise checks the
 * local list with answeredHere. A conclusion is only committed once the same face string has been
 * seen on two consecutive calls.
 */
package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject

/**
 * 「后台回答好了」角标与消息比对。
 *
 * 两件事归它：
 *  1. 标记集合的增删与存取（[remember] / [forget] / [add] / [dismiss]，存于 SharedPreferences）；
 *  2. 一轮问答「等没等到回答」的判定 [look]。
 */
object ChatDoneNotice {
    private const val SP = "pv_chat_done_notice"
    private const val KEY = "ids"

    /** 把一个会话编号记入标记集合；空白编号不记。 */
    fun remember(ids: Set<String>, id: String): Set<String> {
        // Returns the set unchanged for blank ids, so callers can pass it on without re-checking.
        if (id.isBlank()) return ids
        return ids + id
    }

    /** 把一个会话编号移出标记集合；空白编号不动。 */
    fun forget(ids: Set<String>, id: String): Set<String> {
        if (id.isBlank()) return ids
        return ids - id
    }

    /** 已标记的会话数。 */
    fun count(context: Context): Int = read(context).size

    /** 已标记的会话编号。 */
    fun ids(context: Context): Set<String> = read(context)

    /** 该会话是否已标记。 */
    fun has(context: Context, id: String): Boolean = !id.isBlank() && read(context).contains(id)

    /** 标记一个会话。 */
    fun add(context: Context, id: String) {
        if (id.isBlank()) return
        write(context, remember(read(context), id))
    }

    /** 取消一个会话的标记。 */
    fun dismiss(context: Context, id: String) {
        if (id.isBlank()) return
        write(context, forget(read(context), id))
    }

    /**
     * 当前停在哪个会话上：不在助手页 ⇒ 空串；[shown] 为空 ⇒ 退回 [storedCurrent]。
     */
    fun onScreen(onAgentTab: Boolean, shown: String?, storedCurrent: String): String {
        // Off the agent tab nothing counts as looked at, so look will never match the empty string
        // against a non-blank chat id.
        if (!onAgentTab) return ""
        return shown ?: storedCurrent
    }

    /**
     * 离开会话时：还在转 ⇒ 空串，否则 null。
     */
    fun leaving(working: Boolean): String? = if (working) "" else null

    /**
     * Result of one look: seen is the face string that the caller hands back as before next time;
     * sync is only set for conclusions taken from the server reading.
     */
    data class Look(
        /** 该不该把角标点亮。 */
        val done: Boolean,
        val sync: Boolean,
        val forget: Boolean,
        val seen: String,
    )

    // 还没有结论：什么都不动，留给下次再看。
    private val WAIT = Look(done = false, sync = false, forget = false, seen = "")

    // 不用再看这个会话：忘掉它。
    private val DROP = Look(done = false, sync = false, forget = true, seen = "")

    // 一轮的「面貌」= 种类|条数|末条 id|末条内容长度。
    private fun face(kind: String, messages: List<JSONObject>): String {
        /**
         * Example: kind yes, three messages, last id m9 with content hello gives yes|3|m9|5.
         */
        val last = messages.lastOrNull()
        val count = messages.size
        val lastId = last?.optString("id").orEmpty()
        val lastContent = last?.optString("content").orEmpty()
        return "$kind|$count|$lastId|${lastContent.length}"
    }

    /** 是否还有非用户消息在 pending。 */
    fun waiting(messages: List<JSONObject>): Boolean =
        messages.any { it.optString("role") != "user" && it.optBoolean("pending") }

    /**
     * 本地末问之后是否已有真正的回答（服务端 id、未停止、未撤回、不是重问提示）。
     */
    fun answeredHere(local: List<JSONObject>): Boolean {
        // A pending local reply means the round is still running, so nothing here can count as an
        // answer yet.
        if (waiting(local)) return false
        // With no user message u is -1 and the loop scans the whole list.
        val u = local.indexOfLast { it.optString("role") == "user" }
        for (i in (u + 1) until local.size) {
            val item = local[i]
            val id = item.optString("id")
            if (item.optString("role") != "user" &&
                id.isNotBlank() && !id.startsWith("local-") && !id.startsWith("err-") &&
                !item.optBoolean("stopped_local") && !item.optBoolean("cancel_requested") &&
                item.optString("content").trim() != "刚才这句没答上，再说一次。"
            ) return true
        }
        return false
    }

    /**
     * 判定一轮问答：[local] 为本地消息，[remote] 为服务端会话读取结果，
     * [before] 为上次看到的面貌，[looking] 为当前正看着的会话。
     * 面貌与 [before] 一致才给出结论，否则只记下新面貌。
     */
    fun look(
        local: List<JSONObject>?,
        remote: JSONObject?,
        chatId: String,
        before: String?,
        looking: String,
    ): Look {
        // A missing local list, a blank id or the chat currently on screen needs no badge, so it
        // is forgotten.
        if (local == null || chatId.isBlank() || chatId == looking) return DROP
        if (waiting(local)) {
            // A missing reading or ok explicitly false is inconclusive; ok defaults to true when
            // absent.
            if (remote == null || !remote.optBoolean("ok", true)) return WAIT
            // 读到的不是这个会话 ⇒ 不算数。
            val sid = remote.optString("session_id")
            if (sid.isNotBlank() && sid != chatId) return WAIT
            val now = PvAgentChatLogic.remotesFromSession(remote)
            // The server must have messages, not be working and hold no pending replies before its
            // content is judged.
            if (now.isEmpty() || remote.optBoolean("working") || waiting(now)) return WAIT
            return when (answered(local, now)) {
                Answer.NOT_YET -> WAIT
                Answer.YES -> {
                    val mark = face("yes", now)
                    // Only a second identical face confirms the answer; a first or changed face is
                    // just recorded in seen.
                    if (before == mark) Look(done = true, sync = true, forget = true, seen = mark) else
                        Look(done = false, sync = false, forget = false, seen = mark)
                }
                Answer.OVER -> {
                    val mark = face("over", now)
                    if (before == mark) Look(done = false, sync = true, forget = true, seen = mark) else
                        Look(done = false, sync = false, forget = false, seen = mark)
                }
            }
        }
        // With nothing pending locally, a first look or no real answer drops the chat.
        if (before == null || !answeredHere(local)) return DROP
        val mark = face("here", local)
        return if (before == mark)
            Look(done = true, sync = false, forget = true, seen = mark)
        else
            Look(done = false, sync = false, forget = false, seen = mark)
    }

    /**
     * 服务端消息里，本地末问之后的回答情况：
     *  - [YES]：有回答且不是全部被撤回；
     *  - [NOT_YET]：还找不到这句问或还没有回答；
     *  - [OVER]：问句已不在服务端，或回答全部被撤回。
     */
    enum class Answer { YES, NOT_YET, OVER }

    fun answered(local: List<JSONObject>, remote: List<JSONObject>): Answer {
        val u = local.lastOrNull { it.optString("role") == "user" }
        // 末问带服务端 id ⇒ 按 id 定位；否则从最后一条已同步的消息之后按内容找这句问。
        val idx = if (u != null) {
            val uid = u.optString("id")
            if (uid.isNotBlank() && !uid.startsWith("local-")) {
                remote.indexOfFirst { it.optString("id") == uid }.also { if (it < 0) return Answer.OVER }
            } else {
                val idsHere = local.map { it.optString("id") }
                    .filter { it.isNotBlank() && !it.startsWith("local-") }
                    .toSet()
                // i is -1 when nothing local is synced, so the search then starts at the first
                // remote message.
                val i = remote.indexOfLast { it.optString("id") in idsHere }
                val content = u.optString("content").trim()
                // Example: local ids a and b, remote a,b,x,user hi; i is 1 and the user hi at
                // index 3 becomes the question.
                val j = ((i + 1) until remote.size).firstOrNull {
                    remote[it].optString("role") == "user" &&
                        remote[it].optString("content").trim() == content
                } ?: return Answer.NOT_YET
                j
            }
        } else {
            // Without a local question the last remote user message is used; -1 makes the tail the
            // whole list.
            remote.indexOfLast { it.optString("role") == "user" }
        }
        val tail = remote.drop(idx + 1).filter {
            it.optString("role") != "user" &&
                !it.optBoolean("pending")
        }
        if (tail.isEmpty()) return Answer.NOT_YET
        // All replies cancelled counts as OVER rather than an answer.
        return if (tail.any { !it.optBoolean("cancel_requested") }) Answer.YES else Answer.OVER
    }

    private fun read(context: Context): Set<String> {
        val raw = context.applicationContext.getSharedPreferences(SP, Context.MODE_PRIVATE).getString(KEY, "")
        // Lines are trimmed and empty ones dropped, so an unset or empty value reads as an empty
        // set.
        return (raw ?: "").split('\n').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    private fun write(context: Context, ids: Set<String>) {
        // apply writes asynchronously; a read right after still sees the new value in memory.
        context.applicationContext.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
            .putString(KEY, ids.joinToString("\n")).apply()
    }
}
