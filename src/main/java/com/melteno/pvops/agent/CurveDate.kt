/*
 * Produces display strings for dates and amounts so that null, the text "null" and a dash never
 * reach the screen. shownDay falls back to label, which prefers the pack's value under the grain
 * key and otherwise formats now.
 */
package com.melteno.pvops.agent

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/** 文案用日期与金额，避免 null、— 露出。 */
object CurveDate {
    /** grain: day | month | year；无数据时按 now 补齐。 */
    fun label(pack: JSONObject?, grain: String, now: Date = Date()): String {
        // An unknown or blank grain counts as day, so the JSON key and the date pattern always
        // agree.
        val g = when (grain.trim().lowercase()) {
            "month" -> "month"
            "year" -> "year"
            else -> "day"
        }
        val fromArd = pack?.optString(g)?.trim().orEmpty()
        if (fromArd.isNotEmpty() && fromArd != "null") return fromArd
        val pattern = when (g) {
            "month" -> "yyyy-MM"
            "year" -> "yyyy"
            else -> "yyyy-MM-dd"
        }
        // A new formatter is made on each call and uses the device's default time zone.
        return SimpleDateFormat(pattern, Locale.US).format(now)
    }

    fun shownDay(requested: String, pack: JSONObject? = null, now: Date = Date()): String =
        requested.trim().takeIf { it.isNotEmpty() && it != "null" && it != "—" }
            ?: label(pack, "day", now)

    /** 空 / null / — 不显示。 */
    fun amount(raw: Any?): String {
        // Both Kotlin null and the JSON null marker give an empty string; anything else is shown
        // as its trimmed text.
        if (raw == null || raw == JSONObject.NULL) return ""
        val t = raw.toString().trim()
        if (t.isEmpty() || t == "null" || t == "—") return ""
        return t
    }
}
