/*
 * Rewrites an old route path into a current one. The path is trimmed, and a blank path becomes
 * /agent/home. The query after the first '?' is parsed into an insertion-ordered map, a when
 * chooses the target path, a default tab is added for a few old paths, and the query is rebuilt
 * onto the result. Some old paths return /agent/home at once and drop their query.
 */
package com.melteno.pvops.agent

/**
 * 旧路由路径兼容：把旧路径映射到现有的等价页，保留查询参数，并按需补默认 tab。
 */
object AgentPathCompat {
    /**
     * Rebuilds pairs in map order, writes an empty value as a bare key, and joins with '&' when
     * the target already has a '?'. Nothing is URL-encoded again.
     */
    private fun appendQuery(mapped: String, extra: Map<String, String>): String {
        if (extra.isEmpty()) return mapped
        val qs = extra.entries.joinToString("&") { (k, v) ->
            if (v.isEmpty()) k else "$k=$v"
        }
        val join = if (mapped.contains('?')) "&" else "?"
        return "$mapped$join$qs"
    }

    fun normalize(path: String): String {
        var p = path.trim()
        if (p.isBlank()) return "/agent/home"
        // Only the first '?' splits, so any later '?' stays inside the query text.
        val q = p.substringBefore('?')
        val qs = p.substringAfter('?', "").trim()
        p = q
        if (!p.startsWith("/")) p = "/$p"
        val extra = mutableMapOf<String, String>()
        if (qs.isNotBlank()) {
            qs.split('&').forEach { pair ->
                val k = pair.substringBefore('=')
                val v = pair.substringAfter('=', "")
                // A blank key such as "=x" is dropped, a key without '=' keeps an empty value, and
                // when a key repeats, the last value wins.
                if (k.isNotBlank()) extra[k] = v
            }
        }
        // Branches are tried in order and the first match wins; for example "/tools-center/a?x=1"
        // becomes "/agent/tools/a?x=1".
        val mapped = when {
            // 情景流程与复盘页直接回首页，不带查询参数
            p == "/situation-workflows" ||
                p.startsWith("/situation-workflows/") ||
                p == "/agent/situations" ||
                p.startsWith("/agent/situations/") ||
                p == "/agent/review" ||
                p == "/agent/review-hub" -> return "/agent/home"
            p == "/agent/group-cache" || p == "/agent/media-cache" -> "/agent/home"
            p == "/agent/core-cache" ||
                p.startsWith("/agent/core-cache/") ||
                p == "/agent/finished-materials" -> "/agent/home"
            p == "/agent/ai-reply" || p == "/agent/chat" -> "/agent/control"
            p == "/agent/task-progress" -> "/agent/control"
            p == "/agent/orders" -> "/agent/home"
            p == "/agent/approvals" || p == "/agent/work-items" -> "/agent/workflow-approvals"
            p == "/agent/tools" ||
                p.startsWith("/agent/tools/") -> p
            p == "/tools-center" -> "/agent/tools"
            p.startsWith("/tools-center/") ->
                p.replaceFirst("/tools-center", "/agent/tools")
            p.startsWith("/automation/") -> p
            p.startsWith("/automation-zone") -> "/automation-zone"
            p == "/agent/templates" -> "/templates"
            p == "/agent/ops-config" -> "/ops-config"
            p == "/agent/start-work" || p.startsWith("/agent/start-work") ||
                p == "/start-work" || p.startsWith("/start-work/") -> "/status-monitor"
            // Example: "/agent/stats/daily" becomes "/stats/daily".
            p == "/agent/stats" || p.startsWith("/agent/stats") -> p.replaceFirst("/agent/stats", "/stats")
            // 导出并入统计页：/agent/export → /stats?tab=export
            p == "/agent/export" -> "/stats"
            else -> p
        }.let { m ->
            when (p) {
                "/agent/chat" -> { extra.putIfAbsent("tab", "chat"); m }
                "/agent/export" -> { extra.putIfAbsent("tab", "export"); m }
                "/agent/task-progress" -> { extra.putIfAbsent("tab", "overview"); m }
                "/agent/ai-reply" -> { extra.putIfAbsent("tab", "chat"); m }
                else -> m
            }
        }
        // Example: "/agent/export?range=7d" gives "/stats?range=7d&tab=export", because the added
        // tab comes after existing keys.
        return appendQuery(mapped, extra)
    }
}
