/*
 * Holds the table-write screen's fixed labels and stateless helpers that map route paths to page
 * keys, build history and preview lines from server JSON, and normalise spreadsheet names, reading
 * only their arguments.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

/** 表格填写：入口判断、历史文案和上传状态。 */
object TableWriteCopy {
    const val TITLE = "表格填写"
    const val HINT = "智能填充、总表填充和四可安装统计都在这一页"
    const val DOWNLOAD = "只保存到手机"
    const val SHARE = "保存并发微信"
    const val HISTORY = "电脑已填好的表"
    const val EMPTY = "智能填充"
    const val SIKE = "四可安装统计表"
    const val QUICK = "快捷填充"
    const val MASTER = "总表填充"
    const val ONLINE = "在线表格填充"
    const val FILE = "文件填充"
    const val SEQ = "序号填充"
    const val PICK_EMPTY = "选待填表交给电脑"
    const val PICK_SIKE_SUM = "选名单"
    const val PICK_SIKE_DEV = "选设备列表导出"
    const val PICK_SRC = "选巡检源表"
    const val PICK_MASTER = "选数据总表"
    const val PICK_FILL = "选待填表"
    const val PICK_SUPP = "选补充数据表"
    const val PICK_TGT = "选目标台账"
    const val PREVIEW = "预览已填表"
    const val MIME =
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    val OPEN_MIME = arrayOf(
        MIME,
        "application/vnd.ms-excel.sheet.macroEnabled.12",
        "application/vnd.ms-excel",
        "application/octet-stream",
        "*/*",
    )

    const val SOURCES = "数据源"
    val SOURCE_OPTS = listOf(
        "ops" to "华夏惠租",
        "hyyw" to "光伏生活",
        "skyworth" to "电力小维",
        "upload" to "补充表",
    )

    /**
     * Returns a fresh set each call, so callers may change it; it holds the SOURCE_OPTS keys
     * except "upload".
     */
    fun defaultSources(): LinkedHashSet<String> =
        linkedSetOf("ops", "hyyw", "skyworth")

    fun isTableWritePath(path: String): Boolean {
        val p = path.lowercase()
        return p.contains("table-write") || p.contains("table_write")
    }

    fun backTo(current: String, entry: String): String? =
        if (current == entry) null else entry

    /**
     * Checks run in order and the first match wins, so "/master/quick" gives "quick"; anything
     * else gives "hub".
     */
    fun pageFromPath(path: String): String {
        val p = path.lowercase()
        return when {
            p.contains("/quick") -> "quick"
            p.contains("/master") -> "master"
            p.contains("/sike") -> "sike"
            p.contains("/empty") -> "empty"
            p.contains("/seq") -> "seq"
            else -> "hub"
        }
    }

    /**
     * For example 0 gives the upload prompt, (3, true) gives "已并入 3 份", and (3, false) adds the
     * reminder to tick it.
     */
    fun uploadHint(enabledCount: Int, selected: Boolean): String = when {
        enabledCount <= 0 -> "可在本页上传补充表"
        selected -> "已并入 $enabledCount 份"
        else -> "已并入 $enabledCount 份 · 要用来填请勾上"
    }

    fun historyMode(mode: String): String = when (mode) {
        "quick" -> QUICK
        "empty" -> EMPTY
        "master" -> MASTER
        "sike" -> SIKE
        "seq" -> SEQ
        else -> TITLE
    }

    /**
     * Tries keys in priority order, skipping blank, literal "null" and "—" values, and strips
     * folders with either slash, so "C:\out\a.xlsx" yields "a.xlsx".
     */
    fun historyFileName(item: JSONObject): String {
        val keys = arrayOf("export_file", "shown_file", "file_name", "original_file", "label")
        for (k in keys) {
            val raw = item.optString(k).trim()
            if (raw.isEmpty() || raw == "null" || raw == "—") continue
            val name = raw.substringAfterLast('/').substringAfterLast('\\')
            if (name.isNotBlank()) return name
        }
        return "已填写.xlsx"
    }

    /**
     * Prefers label over export_file without stripping folders, and shows just the mode name when
     * both are blank or "null".
     */
    fun historyLine(item: JSONObject): String {
        val name = item.optString("label").ifBlank { item.optString("export_file") }
        val mode = historyMode(item.optString("mode"))
        return if (name.isBlank() || name == "null") mode else "$mode · $name"
    }

    /**
     * With an empty hint and row_count 12 the first line is the preview label plus " · 12 行"; any
     * preview text follows after a blank line.
     */
    fun previewLine(data: JSONObject): String {
        val hint = data.optString("hint")
        val rows = data.optInt("row_count", 0)
        val text = data.optString("preview_text")
        val meta = buildString {
            append(hint.ifBlank { PREVIEW })
            if (rows > 0) append(" · ").append(rows).append(" 行")
        }
        return if (text.isBlank()) meta else "$meta\n\n$text"
    }

    /**
     * Blank names and names without a dot also pass, so picker results lacking an extension are
     * accepted.
     */
    fun isSpreadsheetName(name: String): Boolean {
        val n = name.substringAfterLast('/').lowercase()
        return n.endsWith(".xlsx") || n.endsWith(".xlsm") || n.endsWith(".xltx")
            || n.isBlank() || !n.contains('.')
    }

    fun pickLine(kind: String, fileName: String): String {
        val base = when (kind) {
            "fill" -> PICK_FILL
            "master" -> PICK_MASTER
            "source" -> PICK_SRC
            "target" -> PICK_TGT
            "supp" -> PICK_SUPP
            "summary" -> PICK_SIKE_SUM
            "devices" -> PICK_SIKE_DEV
            else -> PICK_EMPTY
        }
        val name = fileName.substringAfterLast('/').ifBlank { null }
        return if (name == null) base else "$base · $name"
    }

    /**
     * Keeps xlsx, xlsm and xltx names, otherwise swaps the last extension: "report.xls" gives
     * "report.xlsx", "notes" gives "notes.xlsx", ".csv" gives "已填写.xlsx".
     */
    fun downloadName(name: String): String {
        val base = name.substringAfterLast('/').ifBlank { "已填写.xlsx" }
        val lower = base.lowercase()
        return when {
            lower.endsWith(".xlsx") || lower.endsWith(".xlsm") || lower.endsWith(".xltx") -> base
            else -> "${base.substringBeforeLast('.', base).ifBlank { "已填写" }}.xlsx"
        }
    }

    fun sourceState(on: Boolean): String =
        if (on) "已选" else "未选"
}
