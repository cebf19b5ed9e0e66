/*
 * Keeps copies of sent notifications as one JSON string, plus read ids as newline-separated text,
 * in a private preferences file opened through the application context. Every write reads the
 * current list through list(), merges with NotificationLogic helpers and stores the result with
 * apply().
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.SharedPreferences

/**
 * 通知记录的本地存储：存的是发出过的通知的副本，外加已读 id 列表。
 */
object NotificationInbox {

    private const val SP = "pv_notif_inbox"
    private const val KEY = "items"
    private const val READ_KEY = "read_ids"

    /** 新升级通知进来：顶掉旧的升级条目，只留最新一条 */
    fun rememberUpdate(context: Context, title: String, text: String) {
        val item = NotificationLogic.make(title, text).copy(id = "app-update")
        // Drops earlier entries by the fixed id or by dest "update", so only one update record
        // survives.
        val base = list(context).filterNot { it.id == "app-update" || it.dest == "update" }
        context.applicationContext.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
            .putString(KEY, NotificationLogic.toJson(NotificationLogic.remember(base, item)))
            .apply()
    }

    fun remember(context: Context, item: NotificationLogic.Item) {
        val sp: SharedPreferences = context.applicationContext.getSharedPreferences(SP, Context.MODE_PRIVATE)
        val next = NotificationLogic.remember(list(context), item)
        sp.edit().putString(KEY, NotificationLogic.toJson(next)).apply()
    }

    fun list(context: Context): List<NotificationLogic.Item> {
        val raw = context.applicationContext.getSharedPreferences(SP, Context.MODE_PRIVATE)
            .getString(KEY, "")
        // A missing key gives "", which is what parseList receives.
        return NotificationLogic.parseList(raw.orEmpty())
    }

    fun readIds(context: Context): Set<String> {
        val raw = context.applicationContext.getSharedPreferences(SP, Context.MODE_PRIVATE)
            .getString(READ_KEY, "")
        if (raw.isNullOrBlank()) return emptySet()
        // Blank lines are dropped and duplicates collapse in the set.
        return raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    /** 标已读：并入已有的已读 id，只保留最后 200 个 */
    fun markRead(context: Context, ids: Collection<String>) {
        // The set union keeps existing ids in their old order and appends only unseen ones.
        val merged = readIds(context) +
            ids.map { it.trim() }.filter { it.isNotEmpty() }
        // For example, 198 stored ids plus 3 new ones gives 201, and the oldest stored id is
        // dropped.
        val trimmed = merged.toList().takeLast(200)
        context.applicationContext.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
            .putString(READ_KEY, trimmed.joinToString("\n"))
            .apply()
    }

    fun get(context: Context, id: String): NotificationLogic.Item? {
        // A blank id returns null without reading storage, so resolveItem falls back to the
        // extras.
        if (id.isBlank()) return null
        return list(context).firstOrNull { it.id == id }
    }
}
