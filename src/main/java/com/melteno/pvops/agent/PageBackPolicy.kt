package com.melteno.pvops.agent

/** 页面返回全局策略：哪些 Activity 不注入、何时注入兜底按钮。 */
object PageBackPolicy {
    /** 不向其注入顶部返回栏的 Activity。 */
    fun skipSimpleName(name: String): Boolean =
        name == "MainActivity" || name == "BankLookupActivity"

    /** 未显式跳过、非 firstLogin、页面无自带导航、且未被注入过时，需要注入全局兜底按钮。 */
    fun needsInject(
        skipActivity: Boolean,
        hasBtnBack: Boolean,
        hasToolbarNav: Boolean,
        alreadyInjected: Boolean,
        firstLogin: Boolean = false,
    ): Boolean =
        !skipActivity && !firstLogin && !hasBtnBack && !hasToolbarNav && !alreadyInjected
}
