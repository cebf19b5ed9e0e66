/*
 * Builds one " · "-joined text line from a curve grain object and an optional totals object, using
 * private helpers that read numbers leniently and print whole values without decimals.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * 曲线匹配器的一行汇总：所选粒度的 total（日粒度无 total 时用 peak），
 * 再加上 totals 里的今日/本月/本年 kWh。
 */
object CurveSummary {
    fun line(grain: JSONObject, totals: JSONObject?): String {
        val parts = mutableListOf<String>()
        val isDay = grain.optString("grain") == "day"
        val total = num(grain, "total")
        if (isDay) {
            val peak = num(grain, "peak")
            when {
                total != null -> parts += "日发电量 ${fmt(total)} kWh"
                peak != null -> parts += "峰值功率 ${fmt(peak)} kW"
            }
        } else if (total != null) {
            // trim removes the trailing space when the grain has no unit.
            parts += "${grain.optString("label") + "合计"} ${fmt(total)} ${grain.optString("unit")}".trim()
        }
        val g = grain.optString("grain")
        listOf(
            Triple("day", "today_kwh", "今日"),
            Triple("month", "month_kwh", "本月"),
            Triple("year", "year_kwh", "本年"),
        ).forEach { (key, field, label) ->
            val v = totals?.let { num(it, field) } ?: return@forEach
            // A period total that equals the grain's own total is skipped, so a month grain with
            // total 120 and month_kwh 120 shows 120 only once.
            if (g == key && v == total) return@forEach
            parts += "$label ${fmt(v)} kWh"
        }
        return parts.joinToString(" · ")
    }

    /**
     * Treats a missing key, a JSON null or a non-numeric value (NaN) as absent.
     */
    private fun num(o: JSONObject, key: String): Double? =
        if (o.has(key) && !o.isNull(key)) o.optDouble(key).takeIf { !it.isNaN() } else null

    /**
     * 12.0 prints as "12" and 12.345 prints as "12.35".
     */
    private fun fmt(n: Double): String =
        if (n % 1.0 == 0.0) n.toLong().toString() else "%.2f".format(n)
}
