/*
 * Holds the audit screen text and cleans review times typed by the user. parseTimes splits free
 * text on ASCII or full-width commas and on whitespace. normalizeTimes then keeps valid times as
 * zero-padded HH:mm, drops duplicates and sorts them.
 */
package com.melteno.pvops.agent

/** 曲线审核相关文案与时刻解析。 */
object CurveAuditCopy {
    const val HUB_DESC = "立刻审核 / 定时自动审"

    const val TIMES_TITLE = "审核几次、分别几点"
    const val TIMES_HINT =
        "几次就几个时刻。打开开关后到点自动审；立刻审核马上跑一轮。时刻可删。"

    const val RUN_NOW = "立刻审核"
    const val EDIT_TIMES = "改时刻"
    const val ADD_TIME = "加一个时刻"
    const val CARD_TIMES_PREFIX = "审核时刻 "
    const val RUN_CONFIRM = "立刻按自动规则跑一轮？能过的现在通过，不能过的进待人工审核。单与单走设定间隔。"
    const val INTERVAL_LABEL = "每审一单间隔（秒）"

    const val DEFAULT_GAP = 90

    private val TIME_RE = Regex("""^(\d{1,2}):(\d{2})$""")

    fun normalizeTimes(times: List<String>): List<String> {
        val out = linkedSetOf<String>()
        for (raw in times) {
            val m = TIME_RE.matchEntire(raw.trim()) ?: continue
            val h = m.groupValues[1].toInt()
            val min = m.groupValues[2].toInt()
            // For example "7:05" becomes "07:05", while "24:00" and "7:5" are skipped. The padding
            // makes the plain string sort chronological.
            if (h !in 0..23 || min !in 0..59) continue
            out.add(String.format("%02d:%02d", h, min))
        }
        return out.sorted()
    }

    fun parseTimes(text: String): List<String> =
        text.split(Regex("[,，\\s]+")).map { it.trim() }.filter { it.isNotEmpty() }
}
