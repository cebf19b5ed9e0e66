package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * 工作台「数据多大了」——只负责把 age_sec 读成一句人话。
 *
 *  - 数字只看已加载字段，不发新请求。
 *  - age_sec 与 fetched_at 都缺失 = 后台正在拉取，不是错误。
 */
object WorkbenchFresh {

    const val PULLING = "后台正在拉取"
    const val DEAD = "数据较旧"

    /** 最近一次 line() 读到的 age 秒数。 */
    @Volatile
    var lastAgeSec: Double? = null

    /**
     * Null when pending or when age_sec is missing or negative.
     */
    fun ageSec(obj: JSONObject?): Double? {
        if (obj == null || isPending(obj)) return null
        val a = obj.optDouble("age_sec", -1.0)
        return if (a >= 0) a else null
    }

    fun looksDead(text: String): Boolean = text.trim() == DEAD

    /** 既无 age_sec 也无 fetched_at → 占位；不当 error。 */
    fun isPending(obj: JSONObject?): Boolean {
        if (obj == null) return true
        // A key holding JSON null counts as absent.
        val hasAge = obj.has("age_sec") && !obj.isNull("age_sec")
        val hasFetched = obj.has("fetched_at") && !obj.isNull("fetched_at")
        return !hasAge && !hasFetched
    }

    /** pending 时只显示 —。 */
    fun count(n: Int, pending: Boolean, unit: String = ""): String =
        when {
            pending -> "—"
            unit.isEmpty() -> n.toString()
            else -> "$n $unit"
        }

    /**
     * Render an age_sec JSON into a freshness line.
     *
     * @param obj      卡片已加载的 JSON。
     * @param loading  加载中信号；无 age 时一律「后台正在拉取」。
     */
    fun line(obj: JSONObject?, loading: Boolean = false): String {
        if (obj != null && !isPending(obj)) {
            val a = obj.optDouble("age_sec", -1.0)
            lastAgeSec = if (a >= 0) a else null
            // With only fetched_at present, a is -1, so the dead check is skipped and the line
            // reads "刚刚更新".
            if (a >= 0 && ConnectionTruth.freshIsDead(a)) return DEAD
            if (a < 45) return "刚刚更新"
            // Rounds to the nearest minute with a minimum of 1, e.g. 45 s gives 1 and 150 s gives
            // 2, since rint rounds halves to even.
            val mins = Math.max(1, Math.rint(a / 60.0).toInt())
            return "约 $mins 分钟前"
        }
        if (!loading && !isPending(obj) && obj != null) {
            obj.optBoolean("refreshing")
        }
        // Null or pending input always ends here, whatever loading is.
        return PULLING
    }
}
