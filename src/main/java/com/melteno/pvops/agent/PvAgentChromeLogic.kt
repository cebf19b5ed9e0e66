package com.melteno.pvops.agent

/**
 * 标题栏高度与标题文字的纯计算。
 */
object PvAgentChromeLogic {
    /**
     * 标题栏目标高度：最小内容高 + 顶部 inset（负值均按 0 计）。
     */
    fun titleBarHeightPx(minBarPx: Int, insetTopPx: Int): Int =
        minBarPx.coerceAtLeast(0) + insetTopPx.coerceAtLeast(0)

    /**
     * 标题栏显示名：会话自定义改名优先；未设（或与产品名相同）时显示「新对话」。
     */
    fun headerTitle(remark: String): String =
        remark.trim().takeIf { it.isNotBlank() && it != PvAgentCopy.DISPLAY }
            ?: "新对话"
}
