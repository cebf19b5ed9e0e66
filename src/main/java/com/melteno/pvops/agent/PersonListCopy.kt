/*
 * Pure text helpers that decide whether the person list shows a failure banner and choose its
 * title and body from the blocked code and hint.
 */
package com.melteno.pvops.agent

/** Person list copy / failure surfacing (pure). */
object PersonListCopy {
    const val OPEN_HINT = "点卡片看详情，点电话号才拨打"
    const val COPY_ALL = "复制全部"
    const val FAIL_EMPTY = "工单没读到"
    const val FAIL_OFFLINE = "会话离线"
    const val FAIL_PARTIAL = "部分进度没读全"

    fun showFailBanner(blocked: String, peopleCount: Int): Boolean {
        if (blocked.isBlank()) return false
        if (blocked == "need_resume_login") return true
        // Any other non-blank code shows the banner only when the list is empty: blocked "x" with
        // 3 people gives false, with 0 it gives true.
        return peopleCount <= 0
    }

    fun failTitle(blocked: String): String =
        when (blocked) {
            "need_resume_login" -> FAIL_OFFLINE
            else -> FAIL_EMPTY
        }

    fun failBody(blocked: String, hint: String): String {
        val text = hint.trim()
        if (blocked == "need_resume_login") {
            return text.ifBlank { "电脑还没登上这家平台，下拉刷新再试" }
        }
        // A hint that is blank, repeats the code, or ends in 单 gets the fixed body instead.
        if (text.isBlank() || text == blocked || text.endsWith("单")) {
            return "电脑没读到工单列表，不编造。确认电脑在线后下拉刷新。"
        }
        return text
    }
}
