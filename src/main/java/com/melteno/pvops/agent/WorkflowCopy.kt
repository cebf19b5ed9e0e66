/*
 * Holds the fixed display strings for the workflow monitor and turns workflow JSON objects into
 * card hints, row titles, subtitles and filter decisions. cardHintFrom prefers a ready "hint"
 * field and otherwise builds the text through cardHint. rowTitle and rowSub also fill the detail
 * screen's header, and matches applies the actor, kind and text filters to one list item.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

object WorkflowCopy {
    const val TITLE = "工作流监控"
    const val SEARCH = "搜任务、工单号、类型"
    const val ALL = "全部"
    const val EMPTY = "暂无系统完成的任务"
    const val HINT = "系统自动完成的任务也在这里"
    const val DETAIL = "任务详情"
    const val ACTOR_SYSTEM = "系统自动"
    const val ACTOR_HUMAN = "通过系统完成"

    /**
     * Pairs of filter key and label; matches only acts on "system" and "human", so "all" or any
     * other key means no actor filter.
     */
    val ACTOR_OPTS = listOf(
        "all" to ALL,
        "system" to ACTOR_SYSTEM,
        "human" to ACTOR_HUMAN,
    )

    fun isWorkflowPath(path: String): Boolean {
        val p = path.lowercase()
        // Lowercasing first makes the check case-insensitive, so "/api/Automation/Workflow/list"
        // matches.
        return "/automation/workflow" in p || "workflow-monitor" in p
    }

    /**
     * EMPTY appears only when done is 0 or less and there is no title; with done=3, title "A" and
     * no time the result is "已完成 3 · 最近 A".
     */
    fun cardHint(done: Int, latestTitle: String = "", latestTime: String = ""): String =
        if (done <= 0 && latestTitle.isBlank()) {
            EMPTY
        } else if (latestTitle.isBlank()) {
            "已完成 $done"
        } else {
            val tail = if (latestTime.isBlank()) "" else " · $latestTime"
            "已完成 $done · 最近 $latestTitle$tail"
        }

    fun cardHintFrom(obj: JSONObject?): String {
        if (obj == null) return EMPTY
        val hint = obj.optString("hint")
        if (hint.isNotBlank()) return hint
        // A missing or non-numeric done_total counts as 0.
        val done = obj.optInt("done_total", 0)
        return cardHint(
            done,
            obj.optString("latest_title"),
            obj.optString("latest_time"),
        )
    }

    fun actorLabel(actor: String): String =
        ACTOR_OPTS.find { it.first == actor }?.second ?: ALL

    fun rowTitle(item: JSONObject): String =
        item.optString("title").ifBlank { TITLE }

    fun rowSub(item: JSONObject): String {
        // Only the status gets a default; blank parts are dropped before joining, so no empty " ·
        // " separators appear.
        val status = item.optString("status_label").ifBlank { "已完成" }
        val parts = listOf(
            status,
            item.optString("progress_label"),
            item.optString("actor_label"),
            item.optString("kind_label"),
            item.optString("time_label"),
        )
        return parts.filter { it.isNotBlank() }.joinToString(" · ")
    }

    fun matches(item: JSONObject, q: String, actor: String, kind: String): Boolean {
        if (actor == "system" || actor == "human") {
            if (item.optString("actor") != actor) return false
        }
        // A blank kind disables the kind filter; otherwise the match is exact and case-sensitive.
        if (kind.isNotBlank() && item.optString("kind") != kind) return false
        // The search is a case-insensitive substring test over the joined fields, so a query such
        // as "a b" can match across the space between two fields.
        val needle = q.trim().lowercase()
        if (needle.isEmpty()) return true
        val hay = listOf(
            item.optString("title"),
            item.optString("subtitle"),
            item.optString("ref"),
            item.optString("kind_label"),
            item.optString("actor_label"),
            item.optString("status_label"),
            item.optString("platform_label"),
        ).joinToString(" ").lowercase()
        return needle in hay
    }
}
