/*
 * Maps free-form status text to one of six fixed labels by keyword, or otherwise to the text
 * itself or a shortened form, and shows or hides a TextView with the result.
 */
package com.melteno.pvops.agent

import android.view.View
import android.widget.TextView

/**
 * 左上角状态角标：把状态/任务文字收窄成短标签。
 */
object ReadyCorner {
    const val READY = "已就绪"
    const val PENDING = "待确认"
    const val FAIL = "失败"
    const val LOADING = "加载中"
    const val WORKING = "处理中"
    const val OFFLINE = "未连通"

    fun compact(raw: String?): String {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return ""
        // Branches are checked in order, so text matching several keywords takes the first match;
        // for example "加载失败" becomes 失败, not 加载中.
        return when {
            value.contains(READY) -> READY
            value.contains("待确认") -> PENDING
            value.contains(FAIL) -> FAIL
            value.contains("加载") -> LOADING
            value.contains("正在") || value.contains("生成") ||
                value.contains("提交") || value.contains("导入") ||
                value.contains("填充") -> WORKING
            value.contains("未连通") || value.contains("不可用") ||
                value.contains("无法连接") -> OFFLINE
            // Unmatched text of up to 6 characters is kept; longer text keeps 5 characters plus an
            // ellipsis, so "同步数据超时了" (7 characters) becomes "同步数据超…".
            value.length <= 6 -> value
            else -> value.take(5) + "…"
        }
    }

    fun applyTo(view: TextView?, raw: String?) {
        if (view == null) return
        val compactStatus = compact(raw)
        view.text = compactStatus
        // Null or whitespace-only input gives an empty label, which hides the view.
        view.visibility = if (compactStatus.isBlank()) View.GONE else View.VISIBLE
    }
}
