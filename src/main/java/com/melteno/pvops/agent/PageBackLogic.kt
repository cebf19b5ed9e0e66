/*
 * Turns canGoBack into an action code: WEB (1) when true, otherwise FINISH (2).
 */
package com.melteno.pvops.agent

/** 页面返回全局逻辑：能后退则 WEB，否则 FINISH。 */
object PageBackLogic {
    const val WEB = 1
    const val FINISH = 2

    fun action(canGoBack: Boolean): Int = if (canGoBack) WEB else FINISH
}
