/*
 * Fixed UI strings plus stepBoard, which builds newline-joined status text: a heading from the
 * phase, an optional detail line, then one line per opened platform in a fixed order.
 */
package com.melteno.pvops.agent

object StatusMonitorCopy {
    const val KEEP_NOW = "刷新状态"
    const val TAP_REFRESHING = "正在刷新状态"
    const val ENSURE_ENV = "构建工作环境"
    const val TAP_BUILDING = "正在构建工作环境"
    const val SETTINGS = "设置"

    private val stepTitles = linkedMapOf(
        "opening" to "正在打开登录页",
        "manual" to "登录页已打开",
        "need_accounts" to "先填已开通平台账号密码",
        "ready" to "工作就绪",
        "failed" to "登录页没有打开",
    )

    fun stepBoard(
        phase: String,
        running: Boolean,
        message: String,
        step: String,
        platforms: Map<String, String>,
    ): String {
        // The board is empty only when idle, with no platform text and an unknown phase.
        if (!running && platforms.isEmpty() && !stepTitles.containsKey(phase)) return ""
        // Unknown phases fall back to TAP_BUILDING; e.g. running with phase ready gives 正在进行：工作就绪.
        val title = stepTitles[phase] ?: TAP_BUILDING
        val head = if (running) "正在进行：$title" else title
        val lines = mutableListOf(head)
        val cleanStep = step.ifBlank { message }.trim()
        // A detail that would repeat the title or the heading is dropped.
        if (cleanStep.isNotBlank() && cleanStep != title && cleanStep != head) lines.add(cleanStep)
        listOf(
            "ops" to "华夏惠租",
            "hyyw" to "光伏生活",
            "skyworth" to "电力小维",
        ).forEach { (key, name) ->
            if (FeatureCatalog.isOpened(key)) {
                // Blank per-platform text adds no line, and keys outside these three are ignored.
                val step = platforms[key].orEmpty().trim()
                if (step.isNotBlank()) lines.add("$name · $step")
            }
        }
        return lines.joinToString("\n")
    }
}
