/*
 * Supplies the display text, section names and small stateless helpers for a screen that takes a
 * roster and company template spreadsheets and returns filled files. The helpers turn role and
 * company keys into labels and sort result items into a "filled" or "miss" area. They also build a
 * one-line summary of recognised template headers from a JSON info object.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

object AnweiFillCopy {
    const val TITLE = "调安规"
    const val TEMPLATE_SECTION = "公司模板"
    const val ROSTER_SECTION = "待处理名单"
    const val FILLED_SECTION = "填好的材料"
    const val MISS_SECTION = "未命中名单"
    const val PREVIEW_ZONE = "预览区"
    const val DOWNLOAD_ZONE = "下载区"
    const val HINT = "先上传待处理名单。模板变了就重新上传，按新表头自动匹配填写。"
    const val MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    // Shown while no template headers have been recognised yet
    private const val HEADERS_PROMPT = "点选新模板，按表头自动匹配填写"

    /**
     * Matching is case-insensitive and accepts a hyphen or an underscore, so "/Anwei_Fill/x"
     * matches.
     */
    fun isPath(path: String): Boolean {
        val p = path.lowercase()
        return "anwei-fill" in p || "anwei_fill" in p
    }

    fun roleLabel(role: String): String = when (role) {
        "cw" -> "创维调安规模板"
        "cw_ty" -> "创维调压模板"
        "hx" -> "华夏调安规模板"
        "roster" -> ROSTER_SECTION
        else -> role
    }

    /**
     * Only these three extensions pass; a legacy ".xls" name is rejected.
     */
    fun isSpreadsheetName(name: String): Boolean {
        val n = name.lowercase()
        return n.endsWith(".xlsx") || n.endsWith(".xlsm") || n.endsWith(".xltx")
    }

    fun isMissName(name: String): Boolean = "未命中" in name

    /**
     * An explicit "miss" or "filled" area wins. Otherwise an item whose name contains the miss
     * marker goes to "miss", and any other item goes to "filled".
     */
    fun areaOf(item: JSONObject): String {
        val raw = item.optString("area")
        if (raw == "miss" || raw == "filled") return raw
        return if (isMissName(item.optString("name"))) "miss" else "filled"
    }

    /** 名单里一家公司的人数，如 ("cw", 3) → "创维 3 人"；不认识的 key 原样显示。 */
    fun companyLabel(key: String, count: Int): String {
        val name = when (key) {
            "cw" -> "创维"
            "hx" -> "华夏"
            else -> key
        }
        return "$name $count 人"
    }

    /**
     * Falls back to the name when the label is absent or only whitespace.
     */
    fun itemLabel(item: JSONObject): String = item.optString("label").ifBlank { item.optString("name") }

    /**
     * Null info, a missing headers array and an empty one all yield the prompt. Example: headers
     * ["A","B"] with one field key give count 2, auto 1 and names "A、B".
     */
    fun headersLine(info: JSONObject?): String {
        if (info == null) return HEADERS_PROMPT
        val headers = info.optJSONArray("headers") ?: return HEADERS_PROMPT
        val fields = info.optJSONObject("fields")
        val count = headers.length()
        val autoCount = fields?.length() ?: 0
        if (count <= 0) return HEADERS_PROMPT
        val names = (0 until count).joinToString("、") { headers.optString(it) }
        return "已识别 ${count} 列，可自动填 ${autoCount} 项 · $names"
    }
}
