/*
 * Turns JSON bundles the workbench has already loaded into badge counts and short subtitle strings
 * for its quick cards, and never issues a request of its own. Every count function returns 0 for a
 * null bundle, tries alternative fields in a fixed order, and ignores negative values. The
 * subtitle functions fall back to a generic label when the data is absent, or to a syncing label
 * while a snapshot is pending. The alarm count builds item ids with AlarmCache.itemId and checks
 * them against a set of ids the caller supplies.
 */
package com.melteno.pvops.agent

import kotlin.ranges.coerceAtLeast
import org.json.JSONObject

/** 工作台快捷卡数字——只用已加载字段，不发新请求。 */
object WorkbenchCardLogic {

    /**
     * Zero or a negative count gives an empty string, so the badge can be hidden. Counts above 999
     * are capped: 1200 with the default unit gives "999+单", while 7 gives "7单".
     */
    fun formatCountBadge(count: Int, unit: String = "单"): String = when {
        count <= 0 -> ""
        count > 999 -> "999+$unit"
        else -> "$count$unit"
    }

    /** 进行中工单数：优先 wo_summary 渠道汇总，其次 active_total，再次平台子项 active_count 之和 */
    fun progressPendingCount(bundle: JSONObject?): Int {
        if (bundle == null) return 0
        val summary = bundle.optJSONObject("wo_summary")
        val summaryPlatforms = summary?.optJSONArray("platforms")
        // The summary total is used only when it is positive. If every platform in the summary
        // reports 0, the code moves on to task_progress instead of returning 0.
        if (summaryPlatforms != null && summaryPlatforms.length() > 0) {
            var sum = 0
            for (i in 0 until summaryPlatforms.length()) {
                val p = summaryPlatforms.optJSONObject(i) ?: continue
                sum += p.optInt("active_total", 0).takeIf { it > 0 } ?: 0
            }
            if (sum > 0) return sum
        }
        // A top-level "platforms" object is accepted in place of task_progress and is read with
        // the same fields.
        val progress = bundle.optJSONObject("task_progress")
            ?: bundle.optJSONObject("platforms")
            ?: return 0
        val total = progress.optInt("active_total", 0)
        if (total > 0) return total
        // The per-platform sum is used only when active_total is 0 or missing. For example,
        // active_count values 3, -1 and 2 give 5, because the negative value is dropped.
        val arr = progress.optJSONArray("platforms") ?: return 0
        var sum = 0
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            sum += p.optInt("active_count", 0).takeIf { it > 0 } ?: 0
        }
        return sum
    }

    /** 需人工介入数：task_progress.platforms[].pending_human 之和 */
    fun automationPendingCount(bundle: JSONObject?): Int {
        if (bundle == null) return 0
        // The container lookup is the same as in progressPendingCount, but there is no summary or
        // total shortcut here; only pending_human values are summed.
        val progress = bundle.optJSONObject("task_progress")
            ?: bundle.optJSONObject("platforms")
            ?: return 0
        val arr = progress.optJSONArray("platforms") ?: return 0
        var sum = 0
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            sum += p.optInt("pending_human", 0).takeIf { it > 0 } ?: 0
        }
        return sum
    }

    /** 自动任务流转·执行中数：queued/pending/running。 */
    fun workflowRunningCount(wf: JSONObject?): Int {
        if (wf == null) return 0
        // The larger of running_total and running wins, for example 0 and 4 gives 4. Items are
        // scanned only when both are 0 or less.
        val fromTotal = maxOf(wf.optInt("running_total", 0), wf.optInt("running", 0))
        if (fromTotal > 0) return fromTotal
        val arr = wf.optJSONArray("items") ?: return 0
        var n = 0
        for (i in 0 until arr.length()) {
            // A non-object entry or a missing status becomes an empty string and is not counted.
            // The lowercase call makes the match case-insensitive, so "RUNNING" counts.
            val st = arr.optJSONObject(i)?.optString("status").orEmpty().lowercase()
            if (st == "queued" || st == "pending" || st == "running") n++
        }
        return n
    }

    fun workflowShortSub(wf: JSONObject?, pendingSnap: Boolean): String {
        if (wf == null) return if (pendingSnap) "同步中" else "自动任务流转"
        // A done_total of 0 or less gives the generic label, even when pendingSnap is true.
        val completed = wf.optInt("done_total", 0)
        if (completed > 0) return "已完成 $completed 项"
        return "自动任务流转"
    }

    /**
     * 告警数 = items 中 id 不在 doneIds 里的条数；
     * 无 items 时取 platforms[].count 之和。
     */
    fun alarmPendingCount(alarms: JSONObject?, doneIds: Set<String> = emptySet()): Int {
        if (alarms == null) return 0
        val items = alarms.optJSONArray("items")
        if (items != null && items.length() > 0) {
            var n = 0
            for (i in 0 until items.length()) {
                val it = items.optJSONObject(i) ?: continue
                // A blank platform is replaced by a fixed default name before the id is built.
                // Name, at and detail are trimmed, so surrounding whitespace does not change the
                // id.
                val platform = it.optString("platform").ifBlank { "华夏惠租" }
                val id = AlarmCache.itemId(
                    it.optString("name").trim(),
                    it.optString("at").trim(),
                    platform,
                    it.optString("detail").trim(),
                )
                if (id !in doneIds) n++
            }
            return n
        }
        // The platform counts are used only when items is missing or empty, and doneIds has no
        // effect on this path.
        val platforms = alarms.optJSONArray("platforms") ?: return 0
        var sum = 0
        for (i in 0 until platforms.length()) {
            val p = platforms.optJSONObject(i) ?: continue
            sum += p.optInt("count", 0).takeIf { it > 0 } ?: 0
        }
        return sum
    }

    fun humanPendingCount(human: JSONObject?): Int {
        if (human == null) return 0
        // The larger of the items length and count is returned: 3 items with count 5 gives 5.
        return maxOf(human.optJSONArray("items")?.length() ?: 0, human.optInt("count", 0))
    }

    fun todoPendingCount(todos: JSONObject?): Int {
        if (todos == null) return 0
        val total = todos.optInt("followup_total", 0).coerceAtLeast(0) +
            todos.optInt("overdue_total", 0).coerceAtLeast(0) +
            todos.optInt("upcoming_total", 0).coerceAtLeast(0)
        if (total > 0) return total
        // This fallback sums the positive "total" of every child object under categories and
        // wo_kinds. Missing blocks and non-object children add 0.
        return listOf("categories", "wo_kinds").sumOf { key ->
            val block = todos.optJSONObject(key) ?: return@sumOf 0
            block.keys().asSequence().sumOf { k ->
                block.optJSONObject(k)?.optInt("total", 0)?.takeIf { it > 0 } ?: 0
            }
        }
    }

    fun todoShortSub(todos: JSONObject?, pendingSnap: Boolean): String {
        if (todos == null) return if (pendingSnap) "同步中" else "回访 · 超时 · 临期"
        val f = todos.optInt("followup_total", 0).coerceAtLeast(0)
        val o = todos.optInt("overdue_total", 0).coerceAtLeast(0)
        val u = todos.optInt("upcoming_total", 0).coerceAtLeast(0)
        val parts = buildList {
            if (o > 0) add("超时 $o")
            if (f > 0) add("回访 $f")
            // The result holds at most two parts, with overdue first and then followup. Upcoming
            // is added only if fewer than two are present: o=2, f=0, u=4 gives "超时 2 · 截止 4",
            // while o=2, f=1, u=4 drops the upcoming part.
            if (u > 0 && size < 2) add("截止 $u")
        }
        return if (parts.isEmpty()) "回访 · 超时 · 临期" else parts.joinToString(" · ")
    }

    fun statusShortSub(fraction: String): String {
        val raw = fraction.trim()
        if (raw.isBlank()) return "查看平台登录"
        if (raw.startsWith("0/")) return "平台未登录"
        // The text before the first slash is compared with the rest: "3/3" counts as all logged in
        // and "2/3" as partly logged in. Text with no slash yields the whole string on both sides,
        // so it also counts as all logged in.
        return if (raw.substringBefore("/") == raw.substringAfter("/")) "全部已登录" else "部分未登录"
    }
}
