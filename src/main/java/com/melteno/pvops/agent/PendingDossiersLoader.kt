/*
 * Fetches details for up to six pending items missing from the activity's personDossiers cache,
 * caches each under WoCopy.itemKey, and re-renders the dispatch platform once if any were added.
 */
package com.melteno.pvops.agent

import org.json.JSONArray

internal class PendingDossiersLoader(private val items: JSONArray, private val activity: AutomationBoardActivity) { 
    suspend fun run() {
        var touched = false
        val n = minOf(items.length(), 6)
        for (i in 0 until n) {
            val x = items.optJSONObject(i) ?: continue
            val platform = x.optString("platform")
            // wo_id is preferred over wo_no; items with a blank platform or id, or a key already
            // cached, are skipped.
            val id = x.optString("wo_id").ifBlank { x.optString("wo_no") }
            val key = WoCopy.itemKey(x)
            if (platform.isBlank() || id.isBlank() || activity.personDossiers.containsKey(key)) continue
            val r = ApiClient.getTodoWo(activity, platform, id, false)
            val item = r?.optJSONObject("item") ?: continue
            activity.personDossiers[key] = item
            touched = true
        }
        if (touched) activity.dispatchData?.let { activity.renderDispatchPlatform(it) }
    }
}
