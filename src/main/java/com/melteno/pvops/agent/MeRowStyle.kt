/*
 * Maps a tile id to a fixed ARGB icon color that stays the same whichever theme is in use.
 */
package com.melteno.pvops.agent

/**
 * 单行卡片的图标色
 *
 * 颜色不随皮肤换，亮暗两个主题共用这一份；未列出的 id 用默认色
 */
object MeRowStyle {

    /**
     * Ids are matched by exact string, and any unlisted id such as "logout" falls to else, which
     * gives the same 0xFF1677FF as the conn/account branch. The toInt calls are needed because
     * these hex literals exceed Int.MAX_VALUE and so are Longs; the conversion keeps the bit
     * pattern and yields a negative Int.
     */
    fun iconColor(id: String): Int = when (id) {
        "login" -> 0xFF10AEFF.toInt()
        "sources", "storage", "anwei_fill" -> 0xFFFA5151.toInt()
        "env_check" -> 0xFF3D7EFF.toInt()
        "settings", "bank", "auto_pdf", "curve" -> 0xFF10AEFF.toInt()
        "notify" -> 0xFFFA5151.toInt()
        "theme", "deps", "table_write", "deduct_letter", "universal_fill", "table_fill", "company" ->
            0xFF576B95.toInt()
        "defaults" -> 0xFFFA5151.toInt()
        "check_update", "invoice_annex", "payroll", "expenses", "org", "templates" ->
            0xFFFA9D3B.toInt()
        "llm", "sike", "master_fill" -> 0xFF8A6DFF.toInt()
        "conn", "bill_upload", "bill_make", "dispatch", "account" -> 0xFF1677FF.toInt()
        else -> 0xFF1677FF.toInt()
    }
}
