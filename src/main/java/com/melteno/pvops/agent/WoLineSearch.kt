package com.melteno.pvops.agent

import org.json.JSONObject

/** 工单行的搜索与「事由」。 */
object WoLineSearch {

    private val KEYS = listOf(
        "lessee_name", "station_name", "title", "name", "phone", "mobile", "wo_no", "order_no",
        "address", "station_no", "grid_account_no", "platform_label", "status", "status_label",
        "type_name", "wo_category", "detail", "wo_remark", "responsible",
    )

    /** 工单事由：状态类型，没有就用任务类型、问题、工单备注；占位符不算。 */
    fun subject(item: JSONObject): String =
        listOf("wo_category", "type_name", "problem", "wo_remark")
            .map { WoCopy.dash(item, it) }
            .firstOrNull { it != "—" }
            .orEmpty()

    /**
     * Every word of [query] (split on spaces) must appear, ignoring case, in the row's own fields
     * or in the fuller record [full] with its dossier values. A blank query matches every row. For
     * example, "张三 待处理" matches a row whose name is 张三 and whose status is 待处理.
     */
    fun matches(item: JSONObject, query: String, full: JSONObject? = null): Boolean {
        val words = query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return true
        val text = buildString {
            append(fields(item))
            if (full != null && full !== item) {
                append(' ').append(fields(full))
                WoCopy.uniquePairs(full).forEach { append(' ').append(it.second) }
            }
        }
        return words.all { text.contains(it, ignoreCase = true) }
    }

    private fun fields(row: JSONObject): String = KEYS.joinToString(" ") { row.optString(it) }
}
