/*
 * Turns often-blank event fields into incident-panel text: trimmed owner and description fall back
 * to fixed placeholders, and the rating label picks one of three messages. CATEGORIES is the fixed
 * manual-category list. The functions are pure and independent.
 */
package com.melteno.pvops.agent

/**
 * 处置事件面板的文案：把数据源里「经常是空白」的字段，映射成对值班员有意义的人话。
 *
 * 全是纯函数、无框架依赖。
 */
object CacheEventCopy {
    // 缓存 AI 事件弹层「人工分类」下拉固定口径。
    val CATEGORIES: List<String> = listOf(
        "维修", "自然灾害", "安规调整", "逆变器采集SN码绑定", "租金",
        "纠纷", "变更承租人", "政府拆迁", "收益类", "其他",
    )

    /** 户主为空 → 占位「未抽出户主」。 */
    fun ownerLabel(name: String?): String {
        // Null and whitespace-only input both yield the placeholder; " Li " returns "Li".
        val n = name?.trim().orEmpty()
        return if (n.isBlank()) "未抽出户主" else n
    }

    /** 基本情况为空 → 占位「暂无基本情况」。 */
    fun descLabel(desc: String?): String {
        val d = desc?.trim().orEmpty()
        return if (d.isBlank()) "暂无基本情况" else d
    }

    /**
     * 分类评价的面板短文案：
     * - rating=accurate → 「已评：分类精准」。
     * - rating=inaccurate 或 source=human → 「已评：不精准」；原分类与当前分类都非空且不同时附「已改为「X」」。
     * - 其余（AI 自动分类、还没人评）→ 一句引导「请评价是否精准」。
     */
    fun ratingLabel(
        rating: String?,
        source: String?,
        original: String? = "",
        current: String? = "",
    ): String {
        val r = rating?.trim().orEmpty()
        val s = source?.trim().orEmpty()
        return when {
            r == "accurate" -> "已评：分类精准"
            // Accurate is checked first, so a human source rated accurate still shows the accurate
            // label.
            r == "inaccurate" || s == "human" -> {
                val o = original?.trim().orEmpty()
                val c = current?.trim().orEmpty()
                // With original "维修" and current "租金", the new category is appended; blank or
                // equal values give the plain label.
                if (o.isNotBlank() && c.isNotBlank() && o != c) "已评：不精准，已改为「$c」" else "已评：不精准"
            }
            else -> "自动分类，请评价是否精准"
        }
    }
}
