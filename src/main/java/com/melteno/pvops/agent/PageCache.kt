/*
 * Stores JSON page snapshots in one private SharedPreferences file, each under its key with a
 * companion "<key>_at" save time in milliseconds and an optional "<key>_off" set of dismissed item
 * ids. put merges a fresh fetch with the cached copy by item id, while replace overwrites it; both
 * shrink the result through slimForStore and then evict the oldest dynamic keys. get rewrites
 * age_sec and fetched_at from the save time, so callers see cache age rather than fetch age.
 * dismiss records an id, then re-puts the cached snapshot through the merge to drop it.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 页面缓存：按 key 存 JSON 快照；搜索/曲线等动态 key 按时间 LRU 清理。
 */
object PageCache {
    private const val NAME = "pv_ops_page_cache"
    /** 合并后每个数组最多保留的条数 */
    const val MAX_ROWS = 80
    /** 存储前 JSON 字符数上限：超出时从数组尾部减行 */
    const val MAX_CHARS = 1_500_000

    /** 搜索 / 曲线等动态 key 最多保留条数（LRU） */
    private const val MAX_DYNAMIC = 8
    /**
     * Only keys starting with one of these prefixes are counted and evicted by pruneDynamic.
     */
    private val DYNAMIC = arrayOf("search_", "curve_detail_")

    /**
     * Only opens the preferences file; the returned instance is discarded.
     */
    fun guard(context: Context) {
        open(context)
    }

    private fun open(context: Context) =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /** 仅体积调和用：优先去掉与 items 重复的 people */
    fun slimForStore(obj: JSONObject, maxChars: Int = MAX_CHARS): JSONObject {
        // Works on a parsed copy so the caller's object is left unchanged.
        val out = JSONObject(obj.toString())
        val items = out.optJSONArray("items")
        // people is dropped whenever items is non-empty, even if the object already fits.
        if (items != null && items.length() > 0 && out.has("people")) {
            out.remove("people")
        }
        if (out.toString().length <= maxChars) return out
        val arrKeys = arrayOf("items", "rows", "pending_items")
        for (k in arrKeys) {
            val arr = out.optJSONArray(k) ?: continue
            // Arrays are trimmed from the end in the order items, rows, pending_items, each down
            // to one element, re-serialising the whole object after every removal; the result can
            // still exceed maxChars.
            while (arr.length() > 1 && out.toString().length > maxChars) {
                arr.remove(arr.length() - 1)
            }
        }
        return out
    }

    /** 整体替换缓存，不与本地旧缓存做 id 合并 */
    fun replace(context: Context, key: String, obj: JSONObject) {
        // A positive fetched_at in seconds is kept; otherwise the current time in seconds is used,
        // and it is written only when the key is absent.
        val stamp = obj.optDouble("fetched_at", 0.0).takeIf { it > 0.0 }
            ?: (System.currentTimeMillis() / 1000.0)
        val work = JSONObject(obj.toString())
        if (!work.has("fetched_at")) work.put("fetched_at", stamp)
        if (!work.has("age_sec")) work.put("age_sec", 0)
        val p = open(context)
        val toStore = slimForStore(work, MAX_CHARS)
        p.edit()
            .putString(key, toStore.toString())
            .putLong("${key}_at", System.currentTimeMillis())
            .apply()
        pruneDynamic(p)
    }

    fun put(context: Context, key: String, obj: JSONObject) {
        val stamp = obj.optDouble("fetched_at", 0.0).takeIf { it > 0.0 }
            ?: (System.currentTimeMillis() / 1000.0)
        val work = JSONObject(obj.toString())
        if (!work.has("fetched_at")) work.put("fetched_at", stamp)
        if (!work.has("age_sec")) work.put("age_sec", 0)

        // get has already replaced the cached age_sec and fetched_at from the stored save time;
        // merge copies the fresh object, so those fields come from work unless merge returns prev.
        val prevObj = get(context, key)
        val merged =
            if (prevObj != null) merge(prevObj, work, dismissed(context, key)) else work
        val p = open(context)
        val toStore = slimForStore(merged, MAX_CHARS)
        p.edit()
            .putString(key, toStore.toString())
            .putLong("${key}_at", System.currentTimeMillis())
            .apply()
        pruneDynamic(p)
    }

    /** 搜索 / 曲线详情按时间 LRU，只留最近几条 */
    private fun pruneDynamic(prefs: SharedPreferences) {
        // Companion _at and _off entries are excluded so each snapshot is counted once. Example:
        // 10 matching keys with MAX_DYNAMIC 8 drop the 2 with the smallest save time, a key
        // without _at ranking first as 0.
        val keys = prefs.all.keys.filter { k ->
            DYNAMIC.any { k.startsWith(it) } && !k.endsWith("_at") && !k.endsWith("_off")
        }
        if (keys.size <= MAX_DYNAMIC) return
        val ranked = keys.map { k -> k to prefs.getLong("${k}_at", 0L) }
            .sortedBy { it.second }
        val drop = ranked.take(keys.size - MAX_DYNAMIC).map { it.first }
        val ed = prefs.edit()
        for (k in drop) {
            ed.remove(k).remove("${k}_at").remove("${k}_off")
        }
        ed.apply()
    }

    fun dismiss(context: Context, key: String, itemId: String) {
        val id = itemId.trim()
        if (id.isEmpty()) return
        val p = open(context)
        val setKey = "${key}_off"
        val s = p.getStringSet(setKey, emptySet())?.toMutableSet() ?: mutableSetOf()
        s.add(id)
        // Above 200 ids the set is rebuilt as the new id plus 199 others taken from the set's
        // iteration order.
        val capped = if (s.size > 200) (s.filter { it != id }.takeLast(199) + id).toMutableSet() else s
        // commit writes synchronously so the put below reads the updated set through dismissed.
        p.edit().putStringSet(setKey, capped).commit()
        val cached = get(context, key) ?: return
        val savedAt = p.getLong("${key}_at", 0L)
        // Re-putting the cached snapshot runs it through merge with itself, which filters the
        // dismissed id out; savedAt is then restored because put stamps the current time, which
        // would otherwise reset age_sec.
        put(context, key, cached)
        if (savedAt > 0) p.edit().putLong("${key}_at", savedAt).apply()
    }

    private fun dismissed(context: Context, key: String): Set<String> =
        open(context).getStringSet("${key}_off", emptySet()) ?: emptySet()

    private fun merge(prev: JSONObject, fresh: JSONObject, off: Set<String>): JSONObject {
        // A fresh response with ok false leaves the previous snapshot intact when it had items, so
        // a failed fetch does not blank the page.
        if (fresh.has("ok") && !fresh.optBoolean("ok", true)) {
            val prevItems = prev.optJSONArray("items")
            if (prevItems != null && prevItems.length() > 0) return prev
        }
        val merged = JSONObject(fresh.toString())
        // Only arrays present in both objects are merged; an array missing from either keeps
        // fresh's value. total tracks the merged items count.
        for (k in arrayOf("items", "rows", "pending_items")) {
            val pa = prev.optJSONArray(k) ?: continue
            val fa = fresh.optJSONArray(k) ?: continue
            val out = mergeArray(pa, fa, off)
            merged.put(k, out)
            if (k == "items") merged.put("total", out.length())
        }
        return merged
    }

    /**
     * 按 id 合并两次拉取的条目：新数组中的条目覆盖旧的同 id 条目；
     * 本地忽略或已处理的条目剔除；结果只保留最后 [MAX_ROWS] 个 id。
     */
    private fun mergeArray(older: JSONArray, newer: JSONArray, off: Set<String>): JSONArray {
        val order = mutableListOf<String>()
        val byId = mutableMapOf<String, JSONObject>()

        // Items without an id, in the dismissed set or marked handled are removed from byId, which
        // also deletes an older copy with the same id; their id may remain in order but yields no
        // output.
        fun takeItem(o: JSONObject, preferReplace: Boolean) {
            val id = itemId(o)
            if (id.isEmpty() || id in off || handled(o)) {
                byId.remove(id)
                return
            }
            if (id !in byId) order.add(id)
            // Older entries keep the first copy of a duplicate id; newer entries replace it while
            // the id keeps its first position in order.
            if (preferReplace || id !in byId) byId[id] = o
        }

        for (i in 0 until older.length()) {
            older.optJSONObject(i)?.let { takeItem(it, preferReplace = false) }
        }
        for (i in 0 until newer.length()) {
            newer.optJSONObject(i)?.let { takeItem(it, preferReplace = true) }
        }

        val out = JSONArray()
        // The cap counts positions in order, including ids later removed, so the output may hold
        // fewer than MAX_ROWS items.
        for (id in capIds(order, MAX_ROWS)) {
            byId[id]?.let { out.put(it) }
        }
        return out
    }

    /** 超过 [max] 只保留最新（id 列表尾部） */
    fun capIds(order: List<String>, max: Int = MAX_ROWS): List<String> =
        if (max < 1 || order.size <= max) order else order.takeLast(max)

    private fun itemId(o: JSONObject): String {
        // The first usable of guid, id, wo_id, wo_no wins; dash placeholders count as empty, so
        // guid "-" with id "42" yields "42".
        for (k in arrayOf("guid", "id", "wo_id", "wo_no")) {
            val v = o.optString(k).trim()
            if (v.isNotEmpty() && v != "—" && v != "-") return v
        }
        return ""
    }

    private fun handled(o: JSONObject): Boolean {
        if (o.optBoolean("handled") || o.optBoolean("resolved") || o.optBoolean("dismissed")) {
            return true
        }
        // The text fields are concatenated, lowercased and matched by substring, so a status of
        // "Resolved" or "closed_by_user" counts as handled.
        val s = (o.optString("status") + o.optString("status_label") + o.optString("action"))
            .lowercase()
        return listOf("已处理", "已完成", "已关闭", "handled", "done", "resolved", "closed").any { it in s }
    }

    /** 优先读按页 key；缺失时从 home_bundle 对应字段取整包 */
    fun getOrHome(context: Context, key: String, homeField: String): JSONObject? {
        get(context, key)?.let { return it }
        val bundle = get(context, "home_bundle") ?: return null
        val nested = bundle.optJSONObject(homeField) ?: return null
        // Bundle timing is copied only when the nested object has no age_sec of its own, and the
        // nested object is modified in place.
        if (!nested.has("age_sec") || nested.isNull("age_sec")) {
            if (bundle.has("age_sec") && !bundle.isNull("age_sec")) {
                nested.put("age_sec", bundle.opt("age_sec"))
            }
            if (bundle.has("fetched_at") && !bundle.isNull("fetched_at")) {
                nested.put("fetched_at", bundle.opt("fetched_at"))
            }
        }
        return nested
    }

    fun get(context: Context, key: String): JSONObject? {
        val p = open(context)
        val raw = p.getString(key, null) ?: return null
        return try {
            val o = JSONObject(raw)
            val n = o.optJSONArray("items")?.length() ?: 0
            val r = o.optJSONArray("rows")?.length() ?: 0
            // A snapshot flagged trimmed with no items and no rows reads as absent.
            if (o.optBoolean("trimmed") && n == 0 && r == 0) return null
            val saved = p.getLong("${key}_at", 0L)
            if (saved > 0) {
                // Example: a save 5000 ms ago gives age_sec 5.0, and fetched_at becomes the save
                // time in seconds, overriding the stored values.
                o.put("age_sec", ((System.currentTimeMillis() - saved)) / 1000.0)
                o.put("fetched_at", saved / 1000.0)
            }
            o
        } catch (e: Exception) {
            null
        }
    }
}
