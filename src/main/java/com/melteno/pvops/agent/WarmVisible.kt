/*
 * Calls WoWarm's ensureDetail, ensureNear and ensureCurve for today in turn, and skips all three
 * when WoWarm.ready already holds.
 */
package com.melteno.pvops.agent

/**
 * 预热一行的详情、附近与当日曲线；已就绪则跳过。不 render/不动 UI。
 */
suspend fun warmVisible(activity: TodoRecommendActivity, row: WoWarm.Row) {
    if (WoWarm.ready(activity, row, WoWarm.today())) return
    WoWarm.ensureDetail(activity, row)
    WoWarm.ensureNear(activity, row)
    WoWarm.ensureCurve(activity, row, WoWarm.today())
}
