/*
 * Stores the item object of up to six work orders in activity.personDossiers. Each comes from
 * PageCache, or on a miss from ApiClient, and a fetched result is written back to the cache. Rows
 * already stored, or lacking a platform or id, are skipped. The activity renders only if something
 * was added while a follow-up or SLA list pane is open.
 */
package com.melteno.pvops.agent

import org.json.JSONArray

/**
 * 为前 6 条工单补取 item 存入 personDossiers。PageCache 有则本地取，
 * 没有才拉并写回缓存；有新增且处于跟进/超SLA 列表时重绘。
 */
suspend fun loadPersonDossiers(activity: TodoRecommendActivity, items: JSONArray) {
    var any = false
    for (i in 0 until items.length().coerceAtMost(6)) {
        val it = items.optJSONObject(i) ?: continue
        val platform = it.optString("platform")
        // When wo_id is blank, wo_no is used as the id.
        val woId = it.optString("wo_id").ifBlank { it.optString("wo_no") }
        val key = WoCopy.itemKey(it)
        if (platform.isBlank() || woId.isBlank() || activity.personDossiers.containsKey(key)) continue
        val pk = activity.woCacheKey(platform, woId)
        val wo = PageCache.get(activity, pk)
            ?: ApiClient.getTodoWo(activity, platform, woId, false)?.also { PageCache.put(activity, pk, it) }
        wo?.optJSONObject("item")?.let { activity.personDossiers[key] = it; any = true }
    }
    val sheetOn = activity.pane == TodoRecommendActivity.Pane.FOLLOWUP_LIST
        || activity.pane == TodoRecommendActivity.Pane.SLA_LIST
    if (any && sheetOn) activity.render()
}
