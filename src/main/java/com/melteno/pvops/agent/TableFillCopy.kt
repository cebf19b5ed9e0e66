/*
 * Stateless helpers for the table-fill feature: they match table-fill paths and spreadsheet file
 * names, turn export names into an xlsx-family file name, and pick MIME types for opening and
 * saving. The object also holds fixed display strings.
 */
package com.melteno.pvops.agent

object TableFillCopy {

    val OPEN_MIME: Array<String> = arrayOf(
        MIME,
        "application/vnd.ms-excel.sheet.macroEnabled.12",
        "application/vnd.ms-excel",
        "application/octet-stream",
        "*/*",
    )

    fun isTableFillPath(path: String): Boolean {
        // Locale.ROOT keeps the lowercasing the same in every device locale, so
        // "Data/Table_Fill.xlsx" matches.
        val lower = path.lowercase(java.util.Locale.ROOT)
        return lower.contains("table-fill") || lower.contains("table_fill")
    }

    /**
     * When hasEmpty is false, emptyCount is ignored.
     */
    fun columnCaption(header: String, emptyCount: Int, hasEmpty: Boolean): String =
        if (!hasEmpty) {
            "$header · 空单元格未读到"
        } else {
            "$header · 空 $emptyCount"
        }

    fun isSpreadsheetName(name: String): Boolean {
        // Only the last path segment is checked, so blank names and names without a dot also
        // count; "docs/report" passes but "a.csv" fails.
        val lower = name.substringAfterLast('/').lowercase(java.util.Locale.ROOT)
        return lower.endsWith(".xlsx") || lower.endsWith(".xlsm") || lower.endsWith(".xltx") ||
            lower.isBlank() || !lower.contains('.')
    }

    /** Export filename; anything not ending in .xlsx/.xlsm/.xltx gets a .xlsx extension. */
    fun downloadName(name: String): String {
        var base = name.substringAfterLast('/').ifBlank { "已填写.xlsx" }
        val lower = base.lowercase(java.util.Locale.ROOT)
        if (!lower.endsWith(".xlsx") && !lower.endsWith(".xlsm") && !lower.endsWith(".xltx")) {
            // "data.csv" becomes "data.xlsx", "notes" becomes "notes.xlsx", and ".csv" strips to
            // blank, so the fallback stem is used.
            base = base.substringBeforeLast('.', base).ifBlank { "已填写" } + ".xlsx"
        }
        return base
    }

    /** MIME type chosen from the file extension, defaulting to .xlsx. */
    fun mimeFor(name: String): String {
        val lower = name.lowercase(java.util.Locale.ROOT)
        // ".xltx" falls through to the default .xlsx MIME type.
        return when {
            lower.endsWith(".xlsm") -> "application/vnd.ms-excel.sheet.macroEnabled.12"
            lower.endsWith(".csv") -> "text/csv"
            else -> MIME
        }
    }

    const val FILE = "文件填充"
    const val ONLINE = "在线表格填充"
    const val SOURCES = "数据源"
    const val INSPECT = "抓取待填列"
    const val BACK = "回填充"
    const val SHARE = "保存并发微信"
    const val DOWNLOAD = "只保存到手机"
    const val URL_HINT = "粘贴金山或腾讯在线表格链接"
    const val QUERY_HINT = "可选：表里没有订单号/姓名时再用"
    const val FILL = "确认并从数据源填充"
    const val MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    fun sourceState(selected: Boolean): String = if (selected) "已选" else "未选"
}
