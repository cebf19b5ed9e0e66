/*
 * Repaints the fragment's history rows first, then its session chrome.
 */
package com.melteno.pvops.agent

/** 会话操作后重绘历史行与会话栏 */
internal class SessionActionsRepaint(private val fragment: PvAgentFragment) : () -> Unit {
    override fun invoke() {
        fragment.paintHistoryRows()
        fragment.paintSessionChrome()
    }
}
