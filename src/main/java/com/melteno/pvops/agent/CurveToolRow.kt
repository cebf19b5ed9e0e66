package com.melteno.pvops.agent

/** 曲线匹配「时间粒度 / 图形方式」两行的开关逻辑，纯逻辑、无 android 依赖。 */
object CurveToolRow {
    data class Opt(val key: String, val label: String, val on: Boolean)

    /** 未开时只亮出当前 on 的那一格，点开后整排展开。 */
    fun visible(open: Boolean, options: List<Opt>): List<Opt> =
        if (open) options else options.filter { it.on }

    /**
     * 在一行里点一格。收起时点按：返回 true，grain 与 style 不变。
     * 展开时点按：bar/line 换 style，其他格换 grain，返回 false。
     *
     * 返回 Triple(是否为收起时点按, grain, style)。
     */
    fun pick(open: Boolean, key: String, grain: String, style: String): Triple<Boolean, String, String> {
        // A collapsed tap only signals that the row should expand.
        if (!open) return Triple(true, grain, style)
        // Only bar and line are style keys; any other key is taken as a grain.
        val isChart = key == "bar" || key == "line"
        return Triple(false, if (isChart) grain else key, if (isChart) key else style)
    }
}
