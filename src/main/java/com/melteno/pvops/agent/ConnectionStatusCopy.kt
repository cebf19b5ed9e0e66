/*
 * Builds short Chinese status strings for the phone-to-PC link from a few booleans plus a phone
 * number or workspace label. Both pcLine and overallLine put paired-and-online first and the
 * checking flag second, so "connecting" only shows while the link is not up. banner reuses
 * overallLine and puts a digit tail in front of it. No state is kept and every function is pure.
 */
package com.melteno.pvops.agent

/** 「连接状态」展示文案。 */
object ConnectionStatusCopy {
    const val CONNECTED = "已连接"
    const val WAITING_PC = "等待电脑连接"
    const val PC_OFFLINE = "绑定电脑的程序没打开或没更新"
    const val PC_PREFIX = "电脑："
    const val CHECKING = "连接中"

    fun pcLine(paired: Boolean, online: Boolean, checking: Boolean = false): String =
        PC_PREFIX +
            when {
                paired && online -> CONNECTED
                checking -> CHECKING
                paired -> PC_OFFLINE
                else -> "未连接"
            }

    fun banner(phone: String, paired: Boolean, waitingPc: Boolean, online: Boolean): String {
        // Keeps at most the last 11 digits, so "+86 138-0000-1111" becomes "13800001111". If no
        // digit is left, it falls back to the not-saved text.
        val tail = phone.filter { it.isDigit() }.takeLast(11).ifBlank { "还没保存号码" }
        return "$tail · ${overallLine(paired, waitingPc, online)}"
    }

    fun overallLine(paired: Boolean, waitingPc: Boolean, online: Boolean, checking: Boolean = false): String =
        when {
            paired && online -> CONNECTED
            checking -> CHECKING
            (waitingPc && !paired) || !paired -> WAITING_PC
            else -> PC_OFFLINE
        }

    /** 车间名 · 模式 · 尾号，空项省略。 */
    fun workspaceSummary(label: String, opsOnly: Boolean, tail: String): String {
        val mode = if (opsOnly) "华夏惠租" else "三家"
        val name = label.ifBlank { "本机车间" }
        // Only the last four digits show. With no digits the tail entry becomes empty and the
        // blank filter drops it, leaving just name and mode joined by " · ".
        val t = tail.filter { it.isDigit() }.takeLast(4)
        return listOf(name, mode, if (t.isEmpty()) "" else "尾号$t")
            .filter { it.isNotBlank() }
            .joinToString(" · ")
    }
}
