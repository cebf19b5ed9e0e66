/*
 * Turns a raw title and text into a notification item, keeps a newest-first history without
 * duplicates, and stores that history as a JSON array. make cleans the title and text, derives an
 * id from their hashes and picks a destination by matching the path and then keywords. Callers can
 * ask shouldAnnounce whether a repeat is still inside the ten-minute window, then insert the item
 * with remember. toJson writes the history and parseList reads it back, and both cap the stored
 * list at MAX_ITEMS.
 */
package com.melteno.pvops.agent

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** 聚合通知队列：去重、跳转目标与文本清理。 */
object NotificationLogic {

    const val DEST_NONE = "none"
    const val DEST_MAIN = "main"
    const val DEST_TOOLS = "tools"
    const val DEST_NOTICE = "notice"
    const val DEST_STATUS = "status"
    const val DEST_UPDATE = "update"

    /**
     * 10 × 60,000 = 600,000 ms; an item matching a stored one newer than this is not announced
     * again.
     */
    const val DEDUPE_MS = 10 * 60_000L
    /**
     * Both remember and toJson truncate to this size, so the oldest entries are dropped first.
     */
    const val MAX_ITEMS = 40

    data class Item(
        val id: String,
        val title: String,
        val text: String,
        val dest: String,
        val atMs: Long,
    )

    fun sanitize(raw: String, fallback: String): String {
        val s = raw.trim().replace("\u0000", "")
        /**
         * A title or text that is blank after trimming becomes the fallback, so stored items never
         * have blank text.
         */
        return if (s.isBlank()) fallback else s
    }

    fun destFor(title: String, text: String, path: String = ""): String {
        val p = path.trim()
        // Path rules are checked before any keyword, so a matching path wins even when the text
        // names a status or update.
        if (p.contains("/agent/tools") || p.contains("format") || p.contains("pdf")) {
            return DEST_TOOLS
        }
        val hay = "$title $text"
        // Rule order decides overlaps: text containing both a new-version keyword and an update
        // keyword goes to DEST_UPDATE, because that check comes before DEST_MAIN.
        if (
            listOf("验证码", "未登录", "图形码", "登录成功", "请填写", "维护", "告警", "后端异常")
                .any { hay.contains(it) }
        ) {
            return DEST_STATUS
        }
        if (listOf("有新版本", "新版本").any { hay.contains(it) }) return DEST_UPDATE
        if (listOf("更新", "安装").any { hay.contains(it) }) return DEST_MAIN
        if (listOf("任务完成", "已处理完成").any { hay.contains(it) }) return DEST_TOOLS
        return DEST_NONE
    }

    fun contentKey(title: String, text: String): String {
        val t = sanitize(title, "通知")
        val x = sanitize(text, "点开查看详情")
        // Blank inputs hash their fallback strings, so two notifications with blank title and text
        // get the same key.
        return "n-${t.hashCode()}-${x.hashCode()}"
    }

    fun make(title: String, text: String, path: String = "", atMs: Long = System.currentTimeMillis()): Item {
        val t = sanitize(title, "通知")
        val x = sanitize(text, "点开查看详情")
        return Item(
            id = contentKey(t, x),
            title = t,
            text = x,
            dest = destFor(t, x, path),
            atMs = atMs,
        )
    }

    fun shouldAnnounce(existing: List<Item>, incoming: Item, nowMs: Long = System.currentTimeMillis()): Boolean {
        val dup = existing.firstOrNull { it.id == incoming.id || (it.title == incoming.title && it.text == incoming.text) }
            ?: return true
        // Only the first match is checked, and remember keeps the newest copy first; for example,
        // a match stored at 1,000,000 checked at 1,500,000 differs by 500,000 < 600,000, so it is
        // suppressed.
        if (nowMs - dup.atMs < DEDUPE_MS) return false
        return true
    }

    fun timeLabel(atMs: Long): String {
        // Items read without atMs get 0 from optLong, so they show no time.
        if (atMs <= 0L) return ""
        return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(atMs))
    }

    fun parseList(raw: String): List<Item> {
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val item = Item(
                        id = o.optString("id"),
                        title = o.optString("title"),
                        text = o.optString("text"),
                        dest = o.optString("dest", DEST_NONE),
                        atMs = o.optLong("atMs"),
                    )
                    // Non-object elements and entries missing id or title are skipped rather than
                    // failing the list.
                    if (item.id.isNotBlank() && item.title.isNotBlank()) add(item)
                }
            }
        } catch (e: Exception) {
            // Any parse error discards the whole list instead of returning the entries read so
            // far.
            emptyList()
        }
    }

    fun toJson(items: List<Item>): String {
        val arr = JSONArray()
        for (item in items.take(MAX_ITEMS)) {
            arr.put(
                JSONObject()
                    .put("id", item.id)
                    .put("title", item.title)
                    .put("text", item.text)
                    .put("dest", item.dest)
                    .put("atMs", item.atMs),
            )
        }
        return arr.toString()
    }

    fun remember(existing: List<Item>, incoming: Item): List<Item> {
        // Drops older copies with the same id or the same title and text, then prepends the new
        // item; with 40 stored and one new, the oldest falls off.
        val rest = existing.filter { it.id != incoming.id && (it.title != incoming.title || it.text != incoming.text) }
        return (listOf(incoming) + rest).take(MAX_ITEMS)
    }

    /**
     * DEST_NONE and unknown values give an empty label.
     */
    fun goLabel(dest: String): String = when (dest) {
        DEST_TOOLS -> "去工具中心"
        DEST_MAIN -> "打开助手"
        DEST_NOTICE -> "去通知中心"
        DEST_STATUS -> "去平台状态"
        DEST_UPDATE -> "下载安装"
        else -> ""
    }
}
