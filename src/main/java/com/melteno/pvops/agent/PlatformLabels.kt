/*
 * Maps platform codes to display names and rewrites old platform names in stored text through
 * chained replacements applied in order.
 */
package com.melteno.pvops.agent

/** 平台代号与界面显示名。 */
object PlatformLabels {
    const val SKYWORTH = "电力小维（SPV）"
    const val HYYW = ""
    const val OPS = HYYW

    /**
     * Keys are matched after trimming and lowercasing. Unknown keys come back in their original,
     * untrimmed form.
     */
    fun ofSystem(key: String): String = when (key.trim().lowercase()) {
        "skyworth", "om", "platform_skyworth" -> SKYWORTH
        "ops", "hyyw", "platform_ops", "platform_hyyw" -> HYYW
        else -> key
    }

    /** 清洗历史文案里的旧平台名。 */
    fun display(raw: String): String = raw
        .replace("创维运维已登录", "电力小维（SPV）已登录")
        .replace("", SKYWORTH)
        .replace("", "华夏惠租已登录")
        .replace("", OPS)
        .replace("", SKYWORTH)
}
