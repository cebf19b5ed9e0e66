/*
 * Maps a file name's extension to a short badge word and a badge color for file cards. argb is
 * derived from label, so the two stay in step.
 */
package com.melteno.pvops.agent

// 后缀 → 文件卡片的样子（缩略里那个小标签）。
object FileFace {

    /** 后缀 → 角标上看的字。认得的给中文，认不得的拿后缀当字（没后缀就「文件」）。 */
    fun label(name: String): String {
        // Only text after the last dot counts, lowercased, and a name with no dot gives an empty
        // extension. For example, "a.final.XLSX" gives a table label, while "archive.backup" gives
        // "BACK".
        val ext = name.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "xlsx", "xls", "csv" -> "表格"
            "doc", "docx" -> "文档"
            "pdf" -> "PDF"
            "png", "jpg", "jpeg", "webp", "gif" -> "图片"
            "txt", "md" -> "文本"
            "mp3", "m4a", "wav", "aac" -> "语音"
            "zip", "rar", "7z" -> "压缩包"
            else -> if (ext.isBlank()) "文件" else ext.uppercase().take(4)
        }
    }

    /** 后缀 → 角标颜色。 */
    fun argb(name: String): Int = when (label(name)) {
        "表格" -> 0xFF1677FF.toInt()
        "PDF" -> 0xFFFA5151.toInt()
        "图片" -> 0xFF7C5CBF.toInt()
        "压缩包" -> 0xFFC87D00.toInt()
        "文档" -> 0xFF576B95.toInt()
        "语音" -> 0xFF191919.toInt()
        else -> 0xFF191919.toInt()
    }
}
