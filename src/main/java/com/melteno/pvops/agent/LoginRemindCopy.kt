/*
 * Builds the login reminder text from a clock time and platform keys, using the names in NAMES.
 */
package com.melteno.pvops.agent

/**
 * 登录提醒的通知文案。
 */
object LoginRemindCopy {

    /** 平台 key → 中文名 */
    private val NAMES = linkedMapOf(
        "ops" to "华夏惠租",
        "hyyw" to "光伏生活",
        "skyworth" to "电力小维",
    )

    /** 10 点 → "10:00"；钟点取模归一到合法 0–23 / 0–59 */
    fun clockLabel(hour: Int, minute: Int = 0): String {
        // The double modulo also folds negatives: hour -1 → 23 and 25 → 1, while minute 75 → 15
        // with no carry into the hour.
        val h = ((hour % 24) + 24) % 24
        val m = ((minute % 60) + 60) % 60
        return "%02d:%02d".format(h, m)
    }

    /** key 列表 → 中文名串，认不出的 key 丢弃；为空则用「已开放的平台」 */
    fun platformNames(platforms: Collection<String>?): String {
        // Keys are trimmed and lowercased, and output follows NAMES order. Null means every name,
        // while an empty or unmatched list falls back to the default phrase.
        val keys = platforms?.map { it.trim().lowercase() }?.toSet()
        val names = (if (keys == null) NAMES.values
        else NAMES.filterKeys { it in keys }.values).toList()
        return if (names.isEmpty()) "已开放的平台" else names.joinToString("、")
    }

    /**
     * 提醒正文，如：到了10:00。请登录华夏惠租、光伏生活。登录完成后今天不再提醒。
     */
    fun notice(hour: Int, minute: Int = 0, platforms: Collection<String>? = null): String =
        "到了${clockLabel(hour, minute)}。请登录${platformNames(platforms)}。登录完成后今天不再提醒。"
}
