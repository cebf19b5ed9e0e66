package com.melteno.pvops.agent

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 对话消息（JSON）的纯规则：签名、标题、时间标签、过期等待的收尾等。
 * 消息字段：id、role（user / 其余为回答）、content、pending、created_at（毫秒或秒）、attachments。
 */
object PvAgentChatLogic {
    /** 一条回答等了这么久还在 pending，就当它已经断了。 */
    private const val DEAD_PENDING_MS = 30 * 60_000L

    /** 没答上时放进回答里的话（ChatDoneNotice 认这句，不算真正的回答）。 */
    private const val NOT_ANSWERED = "刚才这句没答上，再说一次。"

    /** 整段对话的签名：每条消息的面貌一行；内容或状态一变，签名就变。 */
    fun threadSig(messages: List<JSONObject>): String =
        messages.joinToString("\n", transform = ThreadSignatureItem)

    /** 一条消息的面貌：id、角色、等待/停止标记、附件数、内容长度与摘要值。 */
    fun itemFace(item: JSONObject): CharSequence {
        val content = item.optString("content")
        return listOf(
            item.optString("id"),
            item.optString("role"),
            if (item.optBoolean("pending")) "p" else "",
            if (item.optBoolean("cancel_requested") || item.optBoolean("stopped_local")) "x" else "",
            (item.optJSONArray("attachments")?.length() ?: 0).toString(),
            content.length.toString(),
            content.hashCode().toString(),
        ).joinToString("|")
    }

    /** 服务端会话读取结果里的消息列表；没有时为空。 */
    fun remotesFromSession(remote: JSONObject): List<JSONObject> {
        val arr = remote.optJSONArray("messages") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    /**
     * 把等太久的 pending 回答收尾：去掉 pending，没有内容的补上「没答上」这句。
     * 不改原对象；没有时间的消息判断不了，原样保留。
     */
    fun closeDeadPending(messages: List<JSONObject>, nowMs: Long): List<JSONObject> = messages.map { m ->
        val at = atMs(m)
        if (m.optString("role") == "user" || !m.optBoolean("pending") || at <= 0L || nowMs - at < DEAD_PENDING_MS) {
            m
        } else {
            JSONObject(m.toString()).apply {
                put("pending", false)
                if (optString("content").isBlank()) put("content", NOT_ANSWERED)
            }
        }
    }

    /** 会话自动标题：第一句用户问话的首行，最多 20 字；没有时为「新对话」。 */
    fun sessionTitle(messages: List<JSONObject>): String {
        val first = messages.firstOrNull {
            it.optString("role") == "user" && it.optString("content").isNotBlank()
        } ?: return "新对话"
        val line = first.optString("content").trim().lineSequence().first().trim()
        return if (line.length > 20) line.take(20) + "…" else line
    }

    /** 文件在手机本地（绝对路径或 file: 地址）时直接读出来；否则为 null，交给下载。 */
    fun localFileBytes(path: String): ByteArray? {
        val p = path.trim().removePrefix("file://")
        if (!p.startsWith("/")) return null
        val f = File(p)
        return try {
            if (f.isFile) f.readBytes() else null
        } catch (_: Exception) {
            null
        }
    }

    /** 消息时间，格式 yyyy-MM-dd HH:mm；没有时间时为空串。 */
    fun clockLabel(m: JSONObject): String {
        val at = atMs(m)
        if (at <= 0L) return ""
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(at))
    }

    /** [position] 这条（含）往前最近的一句用户问话；没有时为空串。 */
    fun nearestUserQuestion(items: List<JSONObject>, position: Int): String {
        if (items.isEmpty()) return ""
        for (i in position.coerceAtMost(items.size - 1) downTo 0) {
            val m = items[i]
            if (m.optString("role") == "user") return m.optString("content").trim()
        }
        return ""
    }

    /**
     * 反引号里的一段是不是代码：带括号、等号、分号之类的符号，或是不含空格的
     * 标识符 / 路径 / 点分名（如 a_b、x.y、/api/z）。普通中文词句不算。
     */
    fun tickIsCode(body: String): Boolean {
        val t = body.trim()
        if (t.isEmpty()) return false
        if (t.any { it in "(){}[];=<>$\\|`" }) return true
        val plain = t.none { it.isWhitespace() || it.code > 0x2E7F }
        return plain && t.any { it in "_./:" }
    }

    // created_at 可以是毫秒或秒（小于 1e12 按秒算）。
    private fun atMs(m: JSONObject): Long {
        val v = m.optDouble("created_at", 0.0)
        if (v.isNaN() || v <= 0.0) return 0L
        return if (v < 1e12) (v * 1000).toLong() else v.toLong()
    }
}
