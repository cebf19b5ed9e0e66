/*
 * Keeps the last alarm response body and a growing set of handled alarm ids in private
 * SharedPreferences. save writes the body, carries over the previous items when the new body has
 * none, and adds any server done_ids to the local set. load and doneIds read these back, markDone
 * adds one id, and itemId builds the key that links an alarm to that set.
 */
package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject

/** 告警数据本地缓存 + 已处理标记 */
object AlarmCache {
    private const val PREF = "alarm_cache"
    private const val KEY_BODY = "body"
    private const val KEY_DONE = "done"

    fun save(context: Context, body: JSONObject?) {
        if (body == null) return
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val newItems = body.optJSONArray("items")
        // Read before anything is written, so it still sees the previously saved body.
        val prevItems = load(context)?.optJSONArray("items")
        // 新数据没有 items 时保留上次缓存的 items
        if ((newItems == null || newItems.length() == 0) && prevItems != null && prevItems.length() > 0) {
            // This changes the caller's object too, so a caller that keeps body afterwards also
            // holds the carried-over items.
            body.put("items", prevItems)
        }
        val editor = prefs.edit().putString(KEY_BODY, body.toString())
        val doneIds = body.optJSONArray("done_ids")
        if (doneIds != null && doneIds.length() > 0) {
            // Server ids are merged into the local set and never replace it, so saves only ever
            // grow it.
            val set = doneIds(context)
            for (i in 0 until doneIds.length()) {
                doneIds.optString(i).trim().takeIf { it.isNotEmpty() }?.let { set.add(it) }
            }
            editor.putStringSet(KEY_DONE, set)
        }
        editor.apply()
    }

    fun load(context: Context): JSONObject? {
        val raw = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_BODY, null)?.trim().orEmpty()
        // A missing, blank or unparseable stored body all give null.
        if (raw.isEmpty()) return null
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Works on a copy, so callers can add to it without touching the set held by
     * SharedPreferences.
     */
    fun doneIds(context: Context): MutableSet<String> =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getStringSet(KEY_DONE, emptySet())?.toMutableSet() ?: mutableSetOf()

    fun markDone(context: Context, id: String) {
        val p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val set = doneIds(context)
        set.add(id)
        p.edit().putStringSet(KEY_DONE, set).apply()
    }

    /** 告警 id：平台|名称|时间|说明 */
    fun itemId(name: String, at: String, platform: String, detail: String): String =
        listOf(platform, name, at, detail).joinToString("|")
}
