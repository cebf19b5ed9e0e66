/*
 * Builds the notice center feed: server notices and local inbox items become FeedRow values, are
 * de-duplicated by title and summary, filtered for update notices the installed version already
 * covers, and sorted newest first. cacheDocument normalizes server JSON into a cached document,
 * which storedRows later accepts only when it is marked cached and not trimmed, and serverRows
 * turns those arrays into rows. homeLine summarizes the feed for the home screen, and open decides
 * how a tapped row is opened.
 */
package com.melteno.pvops.agent

import org.json.JSONArray
import org.json.JSONObject

/** 通知中心：合并行解析、打开分流 */
object NoticeCenterLogic {
    const val CACHE_KEY = "notice_center"
    const val OPEN_EVENT = "event"
    const val OPEN_TEXT = "text"

    /**
     * Captures the middle number of a 1.x.y version in notice text; for "1.42.0" the group is 42.
     */
    private val UPDATE_VERSION = Regex("""1\.(\d+)\.\d+""")

    data class FeedRow(
        val id: String,
        val title: String,
        val summary: String,
        val eventId: String = "",
        val path: String = "",
        val kind: String = "",
        val atMs: Long = 0L,
        val groupName: String = "",
        val timeFrom: String = "",
        val versionCode: Int = 0,
        val unread: Boolean = true,
    )

    data class Open(
        val kind: String,
        val eventId: String = "",
        val path: String = "",
    )

    fun isAppUpdate(row: FeedRow): Boolean =
        row.kind == "update" || row.title.contains("新版本")

    /** 首页摘要行：返回 (summary, unreadCount) */
    fun homeLine(
        rows: List<FeedRow>,
        empty: String,
        readIds: Set<String> = emptySet(),
    ): Pair<String, Int> {
        // A row counts as unread only if it is flagged unread and its id is not in readIds.
        val unread = rows.filter { it.unread && it.id !in readIds }
        // Falls back to the first row when nothing is unread, and to empty when there are no rows
        // or the title is blank; for rows [A read, B unread] the result is (B.title, 1).
        val summary = (unread.firstOrNull() ?: rows.firstOrNull())?.title?.takeUnless { it.isBlank() }
            ?: empty
        return summary to unread.size
    }

    /** 打开规则：有 event_id → 事件；版本更新 → update；其余 → 文本 */
    fun open(kind: String = "", path: String = "", eventId: String = "", title: String = "", text: String = ""): Open = when {
        // An event id wins over kind; it is trimmed, so a whitespace-only id falls through to the
        // other cases.
        eventId.trim().isNotBlank() -> Open(OPEN_EVENT, eventId = eventId.trim())
        kind == "update" -> Open(kind = kind, path = path.trim())
        else -> Open(kind = OPEN_TEXT, path = path.trim())
    }

    /**
     * A missing id falls back to one derived from the title hash, so notices with equal titles
     * share an id; unread defaults to true when the key is absent.
     */
    fun fromServer(row: JSONObject): FeedRow = FeedRow(
        id = row.optString("id").ifBlank { "srv-${row.optString("title").hashCode()}" },
        title = row.optString("title").ifBlank { "通知" },
        summary = row.optString("summary").ifBlank { "点开查看详情" },
        eventId = row.optString("event_id"),
        path = row.optString("path"),
        kind = row.optString("kind"),
        atMs = row.optLong("at_ms"),
        groupName = row.optString("group_name"),
        timeFrom = row.optString("time_from"),
        versionCode = row.optInt("version_code"),
        unread = if (row.has("unread")) row.optBoolean("unread") else true,
    )

    /**
     * Inbox ids are prefixed to keep them apart from server ids; a title containing the
     * new-version text also marks the row as an update.
     */
    fun fromInbox(item: NotificationLogic.Item): FeedRow = FeedRow(
        id = "inbox-${item.id}",
        title = item.title,
        summary = item.text,
        path = "",
        kind = if (item.dest == "update" || item.title.contains("新版本")) "update" else "inbox",
        atMs = item.atMs,
        timeFrom = NotificationLogic.timeLabel(item.atMs),
    )

    fun staleUpdate(item: NotificationLogic.Item, localVersionCode: Int): Boolean {
        // A local version code of 0 or less turns the check off.
        if (localVersionCode <= 0 || !item.title.contains("新版本")) return false
        val code = UPDATE_VERSION.find(item.text)?.groupValues?.get(1)?.toIntOrNull() ?: return false
        // With text "1.42.0" and local code 42 the item is stale and dropped; local code 41 keeps
        // it.
        return code <= localVersionCode
    }

    fun mergeFeed(server: List<FeedRow>, inbox: List<NotificationLogic.Item>, localVersionCode: Int = 0): List<FeedRow> {
        val merged = ArrayList<FeedRow>(server.size + inbox.size)
        val seen = HashSet<String>()
        // Server rows go in first, so when title and summary clash the server copy is kept.
        for (row in server) if (seen.add(feedKey(row.title, row.summary))) merged.add(row)
        for (item in inbox) {
            if (staleUpdate(item, localVersionCode)) continue
            val row = fromInbox(item)
            if (seen.add(feedKey(row.title, row.summary))) merged.add(row)
        }
        // The sort is stable, so rows with equal atMs keep their server-before-inbox order.
        return merged.sortedByDescending { it.atMs }
    }

    /**
     * Trimming means whitespace differences do not defeat de-duplication.
     */
    private fun feedKey(title: String, summary: String) = "${title.trim()}|${summary.trim()}"

    /** 将服务端通知文档转换为本地缓存结构 */
    fun cacheDocument(notice: JSONObject?): JSONObject {
        val source = notice ?: JSONObject()
        val items = source.optJSONArray("items") ?: JSONArray()
        val rows = JSONArray()
        for (i in 0 until items.length()) {
            // Entries that are not objects are skipped.
            val row = items.optJSONObject(i) ?: continue
            rows.put(
                JSONObject()
                    .put("id", row.optString("id"))
                    .put("kind", row.optString("kind"))
                    .put("title", row.optString("title"))
                    .put("summary", row.optString("summary"))
                    .put("event_id", row.optString("event_id"))
                    .put("path", row.optString("path"))
                    .put("group_name", row.optString("group_name"))
                    .put("time_from", row.optString("time_from"))
                    .put("at_ms", row.optLong("at_ms"))
                    .put("version_code", row.optInt("version_code"))
                    .put("unread", if (row.has("unread")) row.optBoolean("unread") else true),
            )
        }
        // Setting cached to true is what lets storedRows accept this document later.
        return JSONObject()
            .put("notices", rows)
            .put("count", rows.length())
            .put("hint", source.optString("hint"))
            .put("cached", true)
    }

    fun storedRows(doc: JSONObject?): JSONArray? {
        // Null means there is no usable cache; a cached document without notices yields an empty
        // array.
        if (doc == null || doc.optBoolean("trimmed") || !doc.optBoolean("cached")) return null
        return doc.optJSONArray("notices") ?: JSONArray()
    }

    fun serverRows(items: JSONArray?, localVersionCode: Int = 0): List<FeedRow> {
        if (items == null) return emptyList()
        return buildList(items.length()) {
            for (i in 0 until items.length()) {
                val row = items.optJSONObject(i) ?: continue
                if (row.optString("kind").startsWith("todo")) continue
                val feed = fromServer(row)
                // An update row is dropped only when both version codes are positive and the
                // server code is not newer, e.g. 40 against local 42.
                if (row.optString("kind") == "update" && localVersionCode > 0 && feed.versionCode > 0 && feed.versionCode <= localVersionCode) continue
                add(feed)
            }
        }
    }
}
