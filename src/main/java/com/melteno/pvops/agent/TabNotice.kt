package com.melteno.pvops.agent

/**
 * 底部三 Tab（首页 / 工具 / 我的）角标数的累加规则。
 */
object TabNotice {

    /** 三 Tab 角标：dest=notice|status|main 计入首页，dest=tools 计入工具，me 为「我的」小红点。 */
    data class Counts(val home: Int, val tools: Int, val me: Int)

    /**
     * Each item adds to at most one tab. The me count is never above 1.
     */
    fun counts(items: List<NotificationLogic.Item>, updateLive: Boolean): Counts {
        var h = 0; var t = 0
        items.forEach {
            // Unrecognised dest values are ignored and count toward no tab.
            when (it.dest) { "notice", "status", "main" -> h++; "tools" -> t++; else -> {} }
        }
        // 有更新时「我的」Tab 只显示小红点，不叠数字。
        return Counts(home = h, tools = t, me = if (updateLive) 1 else 0)
    }

    /** 有更新标记且远端版本号为正并高于本地时为 true。 */
    fun updatePending(local: Int, remote: Int, flagged: Boolean): Boolean =
        flagged && remote > 0 && remote > local
}
