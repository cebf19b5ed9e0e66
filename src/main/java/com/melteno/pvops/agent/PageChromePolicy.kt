/*
 * Returns fixed answers for back-control styling, delegating the excluded-activity check to
 * PageChrome.
 */
package com.melteno.pvops.agent

/** 二级页统一策略：返回用角标；仅检查更新页提供刷新，其余页无「更多」菜单。 */
object PageChromePolicy {

    fun skipSimpleName(name: String): Boolean = PageChrome.skipSimpleName(name)

    /** 二级页是否在角标旁显示「更多」菜单（检查更新页除外）。 */
    fun subpageShowsOverflow(): Boolean = false

    /** 返回控件是否使用角标而非文字箭头。 */
    fun usesBadgeNotChevron(): Boolean = true
}
