package com.melteno.pvops.agent

/**
 * 登录提醒的纯判定（纯函数，便于 JUnit 测试）。
 *
 * 两项提醒的口径：
 *   1) 每日到点提醒：本地时间 到 时:分，且今天未提醒过 → 提醒一次。
 *   2) 异常掉线提醒：出现过"未登录标记"后，连续提醒间隔 ≥ repeatMs。
 *
 * 阈值 repeatMs 可配置，默认 [REPEAT_MS] = 15 分钟（缺省回退）。
 * 本次循环的时刻/阈值/状态由调用方传入（传入当前分钟数便于单测），不在这里读系统时钟。
 */
object LoginAlertLogic {

    /** 默认提醒间隔（毫秒）：15 分钟。 */
    const val REPEAT_MS = 15L * 60L * 1000L

    /** 一次判定的结果：每项是否本次触发。 */
    data class Decision(val daily: Boolean, val offline: Boolean)

    /**
     * @param nowMinutes 当前本地 时*60+分（0..1439）。
     * @param remindEnabled 每日到点提醒开关。
     * @param remindMinutes 提醒时间 时*60+分（如 9:00 → 540）。
     * @param remindedToday 本地今天是否已提醒过每日项（跨天判定由调用方给出）。
     * @param offlineEnabled 掉线提醒开关。
     * @param offlineNames 本次循环"有未登录标记"的平台名单。
     * @param lastOfflineAtMs 上次异常提醒的真实 ms；0 表示尚未提醒过。
     * @param nowMs 当前真实 ms（[System.currentTimeMillis]）。
     * @param repeatMs 连续去重窗口（毫秒）；缺省 [REPEAT_MS]。
     */
    fun decide(
        nowMinutes: Int,
        remindEnabled: Boolean,
        remindMinutes: Int,
        remindedToday: Boolean,
        offlineEnabled: Boolean,
        offlineNames: List<String>,
        lastOfflineAtMs: Long,
        nowMs: Long,
        repeatMs: Long = REPEAT_MS,
    ): Decision {
        // 每日到点提醒：开关开 + 当前分钟已达到点 + 今天没提醒过。
        val daily = remindEnabled && !remindedToday && nowMinutes >= remindMinutes
        // 异常提醒：距上次提醒未满阈值则跳过；阈值小于 1 分钟时按默认 15 分钟。
        val minGap = if (repeatMs < 60_000L) REPEAT_MS else repeatMs
        /**
         * Zero means no alert yet, so the first alert is never held back. With 15 minutes (900000
         * ms), last alert at 1000000 and now 1800000, the gap is 800000, so this alert is skipped.
         */
        val withinGap = lastOfflineAtMs > 0L && nowMs - lastOfflineAtMs < minGap
        /**
         * An empty name list never alerts, even after the gap has passed.
         */
        val offline = offlineEnabled && offlineNames.isNotEmpty() && !withinGap
        return Decision(daily = daily, offline = offline)
    }

    /**
     * 由"登录探针"逐平台结果算"本次循环有未登录标记"的平台名单（纯函数）。
     * @param running 是否正在自动化——没开则返回空。
     * @param present 每平台是否已安装且有页面。
     * @param loggedIn 每平台探针判定（true=已登录；false=未登录）。
     * @param names 平台名（与前两个列表同序）。
     * @return 未登录的平台名单（去重、保序）。
     */
    fun loggedOutNames(
        running: Boolean,
        present: List<Boolean>,
        loggedIn: List<Boolean>,
        names: List<String>,
    ): List<String> {
        // Not running gives an empty list, so decide never raises an offline alert.
        if (!running) return emptyList()
        val out = ArrayList<String>()
        // Lists of unequal length are cut to the shortest; extra entries are ignored.
        val n = minOf(present.size, loggedIn.size, names.size)
        for (i in 0 until n) {
            val name = names[i].trim()
            // Names are trimmed first, so " A" and "A" count once. Blank names are dropped, and
            // first-seen order is kept.
            if (present[i] && !loggedIn[i] && name.isNotEmpty() && name !in out) out.add(name)
        }
        return out
    }
}
