/*
 * Turns raw network error text into readable messages for two targets: the paired desktop and the
 * update server. Each function trims and lowercases the text, then checks families of keywords in
 * order, and the first family that matches picks the message. The two functions share no state.
 */
package com.melteno.pvops.agent

/** 把连不上的报错译成能看懂的大白话 */
object NetErrorCopy {

    /** 连电脑时的报错文案 */
    fun userMessage(raw: String?, fallback: String = "电脑暂时连不上"): String {
        // Null becomes empty; lower is used only for matching, while s keeps the original text in
        // case it is passed through.
        val s = raw?.trim().orEmpty()
        val lower = s.lowercase()
        // Unmatched text is shown as is only when it contains a character above code 127, such as
        // a Chinese server message; plain ASCII like "HTTP 500", or blank input, gives the
        // fallback.
        return when {
            lower.contains("connection reset") ||
                lower.contains("connection_reset") ||
                lower.contains("econnreset") ||
                lower.contains("remote end closed") ||
                lower.contains("unexpected end of stream") ||
                lower.contains("software caused connection abort") ->
                "公网入口断开，正在重连电脑"
            // Checked after the reset family, so text that mentions both a reset and a timeout
            // gets the reconnect message.
            lower.contains("timed out") || lower.contains("timeout") || lower.contains("timedout") || lower.contains("sockettimeout") ->
                "这个号的电脑程序没打开或还没更新。请在那台电脑打开工作台，程序会自动拉公网通道。不是手机流量问题。"
            lower.contains("connection refused") || lower.contains("failed to connect") || lower.contains("connect exception") ->
                "这个号的电脑通道没通。请打开绑定这个号的工作台。"
            lower.contains("unable to resolve") || lower.contains("unknown host") || lower.contains("no address associated") ->
                "找不到电脑地址"
            lower.contains("network is unreachable") || lower.contains("network unreachable") ->
                "当前网络到不了电脑"
            // Removing spaces and underscores lets both "INVALID_AGENT" and "InvalidAgent" match.
            lower.contains("invalid agent") || lower.replace(" ", "").replace("_", "").contains("invalidagent") ->
                "这不是本机绑定的电脑，请按同一个手机号重新连接电脑"
            else -> if (s.isNotBlank() && s.any { it.code > 127 }) s else fallback
        }
    }

    /** 更新服务器的报错文案 */
    fun updateMessage(raw: String?, fallback: String = "更新服务器暂时连不上"): String {
        val s = raw?.trim().orEmpty()
        val lower = s.lowercase()
        return when {
            lower.contains("timed out") || lower.contains("timeout") || lower.contains("timedout") || lower.contains("sockettimeout") ->
                "更新服务器超时，请稍后再试"
            lower.contains("unable to resolve") || lower.contains("unknown host") || lower.contains("no address associated") ->
                "更新服务器暂时连不上"
            lower.contains("connection refused") || lower.contains("failed to connect") || lower.contains("connect exception") ->
                "更新服务器暂时连不上"
            lower.contains("connection reset") ||
                lower.contains("connection_reset") ||
                lower.contains("econnreset") ||
                lower.contains("remote end closed") ||
                lower.contains("unexpected end of stream") ||
                lower.contains("software caused connection abort") ->
                "更新服务器断开，请再试一次"
            lower.contains("network is unreachable") || lower.contains("network unreachable") ->
                "当前网络到不了更新服务器"
            // Text carrying userMessage's desktop wording, or any mention of 电脑, falls back
            // instead of passing through, so desktop errors are not shown as update-server errors.
            s.isNotBlank() && !(s.contains("找不到电脑") || s.contains("电脑地址") || s.contains("连不上电脑") || s.contains("到不了电脑")) ->
                if (s.any { it.code > 127 } && !s.contains("电脑")) s else fallback
            else -> fallback
        }
    }
}
