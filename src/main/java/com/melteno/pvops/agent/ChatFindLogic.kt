/*
 * Maps a file name to a preview group and a short coloured badge by its lowercased extension, and
 * turns a timestamp into a local calendar-day label for grouping. All functions are pure except
 * dayLabel, which depends on the default time zone.
 */
package com.melteno.pvops.agent

import java.util.Calendar

/**
 * 文件速览分组 / 文件徽标 / 日期分组。
 */
object ChatFindLogic {

    /** 按扩展名归速览分组；未知返 file。 */
    fun group(name: String): String {
        // A name without a dot yields an empty extension and falls into file.
        val e = name.substringAfterLast('.', "").lowercase()
        return when (e) {
            "bmp", "gif", "jpg", "png", "tif", "heic", "jpeg", "tiff", "webp" -> "image"
            "aac", "amr", "m4a", "mp3", "ogg", "wav", "flac" -> "audio"
            "avi", "m4v", "mkv", "mov", "mp4", "webm" -> "video"
            else -> "file"
        }
    }

    /** 小徽标标签+色。 */
    fun mark(name: String): Mark {
        val e = name.substringAfterLast('.', "").lowercase()
        // Unlisted extensions show their first three letters uppercased, so report.key gives KEY;
        // an empty extension shows FILE.
        return when (e) {
            "pdf" -> Mark("PDF", 0xFFB30B00.toInt())
            "doc", "docx" -> Mark("DOC", 0xFF2B579A.toInt())
            "xls", "xlsx", "csv", "xlsm" -> Mark("XLS", 0xFF217346.toInt())
            "ppt", "pptx" -> Mark("PPT", 0xFFD24726.toInt())
            "zip", "rar", "7z" -> Mark("ZIP", 0xFFF2C811.toInt())
            "png", "jpg", "jpeg", "gif", "webp", "bmp", "heic" -> Mark("IMG", 0xFF1E88E5.toInt())
            "mp4", "mov", "mkv", "avi", "webm", "m4v" -> Mark("VID", 0xFF7B1FA2.toInt())
            "txt", "md", "log", "json" -> Mark("TXT", 0xFF5B5B5B.toInt())
            else -> Mark(e.take(3).uppercase().ifBlank { "FILE" }, 0xFF607D8B.toInt())
        }
    }

    /** 时间戳（秒或毫秒）转 yyyy-MM-dd；非正数归「更早」。 */
    fun dayLabel(ts: Double): String {
        // Values above 1e12 are taken as milliseconds, smaller positive ones as seconds, so 1.7e9
        // becomes 1.7e12 ms.
        val ms = if (ts > 1e12) ts.toLong() else if (ts > 0.0) (ts * 1000.0).toLong() else return "更早"
        // The calendar uses the device's default time zone, so the same timestamp can land on
        // different days.
        val cal = Calendar.getInstance().apply { timeInMillis = ms }
        val y = cal.get(Calendar.YEAR)
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        return String.format("%d-%02d-%02d", y, m, d)
    }

    data class Mark(val label: String, val color: Int)
}
