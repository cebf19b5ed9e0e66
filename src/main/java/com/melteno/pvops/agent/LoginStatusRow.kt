/*
 * Builds the workbench login row: three platform chips whose visibility and status text come from
 * a JSON bundle's monitor items or status rows. Callers reach paint through paintFromCache or
 * paintFromBundle, which use itemsFrom to pick the row array. paint uses chipShown (saved open
 * platforms plus the row keys found by fractionKeys) to decide each chip's visibility, word to
 * build its label, and paintOne to colour the label from that text. word also updates
 * LoginProbeClock and can write a new login_expires_at into the shared row objects, so later
 * readers of the same array see the changed expiry. The top-level functions map free-form platform
 * names to the three keys and report which platform needs a login prompt.
 */
package com.melteno.pvops.agent

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

object LoginStatusRow {
    fun bindOpen(activity: Activity) {
        // Every chip opens the same status monitor screen.
        val open = { activity.startActivity(Intent(activity, StatusMonitorActivity::class.java)) }
        activity.findViewById<View>(R.id.loginChipOps)?.setOnClickListener { open() }
        activity.findViewById<View>(R.id.loginChipHyyw)?.setOnClickListener { open() }
        activity.findViewById<View>(R.id.loginChipSky)?.setOnClickListener { open() }
    }

    fun paintFromBundle(activity: Activity?, bundle: JSONObject?) {
        paint(activity, itemsFrom(bundle))
    }

    fun paintFromCache(activity: Activity?) {
        if (activity == null) return
        // When offline, the cached bundle is ignored and every subtitle shows the unknown word
        // instead.
        if (!Prefs.isOnline(activity)) {
            paintUnknown(activity)
            return
        }
        paintFromBundle(activity, PageCache.get(activity, "home_bundle"))
    }

    fun paintUnknown(activity: Activity?) {
        if (activity == null) return
        // Missing views are skipped here, unlike paint, which stops if any subtitle view is
        // absent.
        listOf(
            activity.findViewById<TextView?>(R.id.loginOpsSub),
            activity.findViewById<TextView?>(R.id.loginHyywSub),
            activity.findViewById<TextView?>(R.id.loginSkySub),
        ).filterNotNull().forEach { paintOne(it, "未知") }
    }

    /**
     * 工作台仅展示当前已开启监控的平台。
     */
    fun paint(activity: Activity?, items: JSONArray?) {
        if (activity == null) return
        // All three subtitle views must exist; if one is missing, nothing is painted and
        // LoginCollectGuard is not updated.
        val opsSub = activity.findViewById<TextView?>(R.id.loginOpsSub) ?: return
        val hyywSub = activity.findViewById<TextView?>(R.id.loginHyywSub) ?: return
        val skySub = activity.findViewById<TextView?>(R.id.loginSkySub) ?: return
        LoginCollectGuard.remember(items)
        val savedOpen = Prefs.openPlatformKeys(activity)
        showChip(activity, R.id.loginChipOps, chipShown("ops", items, savedOpen))
        showChip(activity, R.id.loginChipHyyw, chipShown("hyyw", items, savedOpen))
        showChip(activity, R.id.loginChipSky, chipShown("skyworth", items, savedOpen))
        // Hidden chips keep their old subtitle text. word receives both the short key and the
        // platform_ key because a row may use either.
        if (chipShown("ops", items, savedOpen)) paintOne(opsSub, word(items, "ops", "platform_ops"))
        if (chipShown("hyyw", items, savedOpen)) paintOne(hyywSub, word(items, "hyyw", "platform_hyyw"))
        if (chipShown("skyworth", items, savedOpen)) paintOne(skySub, word(items, "skyworth", "platform_skyworth"))
    }

    /**
     * chip 是否展示：未开平台的 chip 一律隐藏；无 items 时按已开平台展示。
     */
    fun chipShown(key: String, items: JSONArray?, savedOpen: Set<String>?): Boolean {
        // Examples: with savedOpen {ops}, the hyyw chip is hidden; with items present but no ops
        // row, ops is hidden; with items and savedOpen both null, every chip is hidden.
        if (savedOpen != null && key !in savedOpen) return false
        if (items != null) return fractionKeys(items).contains(key)
        return savedOpen != null && key in savedOpen
    }

    fun isOffline(items: JSONArray?, key: String): Boolean {
        if (key.isBlank() || items == null) return false
        // A platform with no row is not reported as offline.
        val row = rowFor(items, key) ?: return false
        return !rowLoggedIn(row)
    }

    /** 已登录/平台数；savedOpen 非空时只计其中的平台 */
    fun loggedFraction(items: JSONArray?, savedOpen: Set<String>? = null): String {
        // Example: an online ops row and an offline hyyw row with savedOpen null give "1/2".
        val keys = fractionKeys(items).filter { savedOpen == null || it in savedOpen }
        // Returns an empty string instead of "0/0".
        if (keys.isEmpty()) return ""
        var ok = 0
        for (k in keys) {
            val row = rowFor(items, k) ?: continue
            if (rowLoggedIn(row)) ok++
        }
        return "$ok/${keys.size}"
    }

    private fun fractionKey(row: JSONObject): String? {
        val raw = row.optString("key").trim()
        // These keys never count toward the platform totals.
        if (raw.isEmpty() || raw == "zhiku" || raw == "wechat" || raw == "platform_zhiku") return null
        if (raw.startsWith("platform_")) {
            // A prefixed key counts under its short name, so platform_hyyw becomes hyyw.
            val alias = raw.removePrefix("platform_")
            if (alias.isEmpty() || alias == "zhiku") return null
            return alias
        }
        // Any other key counts only if the row has status_label or row_key.
        if (raw == "ops" || raw == "hyyw" || raw == "skyworth" || row.has("status_label") || row.has("row_key")) {
            return raw
        }
        return null
    }

    fun fractionKeys(items: JSONArray?): List<String> {
        if (items == null || items.length() == 0) return emptyList()
        // The set merges duplicates, so an ops row and a platform_ops row give one key; the list
        // keeps first-seen order.
        val keys = mutableSetOf<String>()
        for (i in 0 until items.length()) {
            val row = items.optJSONObject(i) ?: continue
            fractionKey(row)?.let { keys.add(it) }
        }
        return keys.toList()
    }

    private fun rowLoggedIn(row: JSONObject): Boolean {
        // Vendor maintenance counts as logged out, even when online is true.
        if (row.optBoolean("vendor_maintenance")) return false
        return row.optBoolean("online")
    }

    private fun rowFor(items: JSONArray?, key: String): JSONObject? {
        if (items == null) return null
        for (i in 0 until items.length()) {
            val row = items.optJSONObject(i) ?: continue
            if (fractionKey(row) == key) return row
        }
        return null
    }

    private fun word(items: JSONArray?, vararg keys: String): String {
        // With no items, the label is the checking word. Rows match on their raw key, not through
        // fractionKey.
        if (items == null) return "检测中"
        for (i in 0 until items.length()) {
            val row = items.optJSONObject(i) ?: continue
            if (row.optString("key") !in keys) continue
            if (row.optBoolean("vendor_maintenance")) return "系统更新中"
            // A row with no online field reads as not logged in.
            if (!row.has("online")) return "未登录"
            if (!row.optBoolean("online")) {
                // login_known defaults to true when the field is absent.
                val known = if (row.has("login_known")) row.optBoolean("login_known") else true
                LoginProbeClock.note(
                    orderPlatformKey(row.optString("key")),
                    known,
                    false,
                    System.currentTimeMillis() / 1000,
                )
                return "未登录"
            }
            val platform = orderPlatformKey(row.optString("key"))
            val mode = row.optString("clock_mode").trim()
            val exp = if (row.has("login_expires_at") && !row.isNull("login_expires_at")) {
                row.optLong("login_expires_at")
            } else {
                0L
            }
            val hasClock = row.has("login_remaining_sec") && !row.isNull("login_remaining_sec")
            // Manual and exact clock modes clear the probe state and show a plain logged-in label
            // with no remaining time.
            if (mode == "manual" || mode == "exact") {
                LoginProbeClock.clear(platform)
                return "已登录"
            }
            val anchor = if (row.has("login_anchor_at") && !row.isNull("login_anchor_at")) {
                row.optLong("login_anchor_at")
            } else {
                0L
            }
            // sync may return a shifted expiry, which is written back into the row so that
            // remainClock below reads it.
            if (exp > 0L) {
                LoginProbeClock.sync(platform, exp, anchor)?.let { slid ->
                    if (slid != exp) row.put("login_expires_at", slid)
                }
            } else if (!hasClock) {
                val known = if (row.has("login_known")) row.optBoolean("login_known") else true
                val nowSec = System.currentTimeMillis() / 1000
                LoginProbeClock.note(platform, known, true, nowSec)?.let { est ->
                    row.put("login_expires_at", est + LoginProbeClock.DAY_SEC)
                }
            }
            val clock = LoginStatusCopy.remainClock(row)
            // The full "over 24 hours" advice is shortened to fit the chip.
            if (clock == "已满 24 小时，建议重新登录") return "已满 24 小时"
            return if (clock.isNotBlank()) {
                "已登录 $clock"
            } else {
                "已登录"
            }
        }
        // No matching row means not logged in.
        return "未登录"
    }

    fun itemsFrom(bundle: JSONObject?): JSONArray? {
        val mon = bundle?.optJSONObject("platform_monitor")?.optJSONArray("items")
        // An empty monitor array falls back to the status rows.
        if (mon != null && mon.length() > 0) return mon
        return bundle?.optJSONObject("status")?.optJSONArray("rows")
    }

    private fun paintOne(view: TextView, text: String) {
        view.text = text
        // The colour depends only on the label text; the checking and unknown words get the muted
        // colour.
        val color = when {
            text.contains("已满 24 小时") -> SoftUi.loginWait(view.context)
            text == "系统更新中" -> SoftUi.loginWait(view.context)
            text.startsWith("已登录") -> SoftUi.loginOk(view.context)
            text == "未登录" -> SoftUi.loginOff(view.context)
            else -> SoftUi.color(view.context, R.color.pv_muted)
        }
        view.setTextColor(color)
    }

    private fun showChip(host: Activity, id: Int, show: Boolean) {
        // GONE also removes the chip's space from the layout.
        host.findViewById<View?>(id)?.visibility = if (show) View.VISIBLE else View.GONE
    }
}

/** 平台名或 key 归一为 ops / hyyw / skyworth，无法识别时返回空串 */
fun orderPlatformKey(raw: String): String {
    val t = raw.trim()
    if (t.isEmpty()) return ""
    // Key comparisons use the lowercased text, while name-fragment checks use the trimmed
    // original.
    val low = t.lowercase()
    return when {
        // The first matching branch wins, so text that fits several platforms maps to the earliest
        // one listed.
        low == "ops" || low == "platform_ops" || t.contains("华夏") || low == "户用" -> "ops"
        low == "hyyw" || low == "platform_hyyw" || t.contains("光伏生活") -> "hyyw"
        low == "skyworth" || low == "platform_skyworth" || low == "om" ||
            t.contains("电力小维") || t.contains("创维") || low.contains("spv") -> "skyworth"
        else -> ""
    }
}

/** 平台离线时返回其 key，否则返回空串 */
fun orderLoginPromptKey(items: JSONArray?, platformRaw: String): String {
    val key = orderPlatformKey(platformRaw)
    // An empty result means the platform is unrecognized or is not offline.
    if (key.isEmpty() || !LoginStatusRow.isOffline(items, key)) return ""
    return key
}
