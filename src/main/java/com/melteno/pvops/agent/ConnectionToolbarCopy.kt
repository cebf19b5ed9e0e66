/*
 * Maps the toolbar state to a short label. Online always wins, any label containing the unpaired
 * word collapses to it, hold labels pass through trimmed, and everything else reads as connecting.
 */
package com.melteno.pvops.agent

/** 底部栏连接状态文案。 */
object ConnectionToolbarCopy {
    const val UNREACHABLE = "连不上电脑"

    private val HOLD_LABELS = setOf(
        "使用权已暂停",
        "使用已终止",
        "可用时长已结束",
        "电脑已下线",
        "未开通"
    )

    fun short(online: Boolean, label: String): String {
        if (online) return "已连接"
        val t = label.trim()
        if (t.contains("未配对")) return "未配对"
        if (t in HOLD_LABELS) return t
        // 常态统一为「正在连接PC端」
        return "正在连接PC端"
    }
}
