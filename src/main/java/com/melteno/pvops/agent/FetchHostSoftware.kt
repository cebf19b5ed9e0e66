/*
 * Asks the update hub and then each workspace API base for the host's software checklist, and
 * turns the first successful reply into a HostSoftwareStatus. Bases come from preferences and
 * ApiClient. Each request carries the agent token when one is stored. The base that answered is
 * remembered through ApiClient.rememberWorkspaceBase.
 */
package com.melteno.pvops.agent

import android.content.Context
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// Tries each known base in order; the first one that answers successfully wins.
internal fun fetchHostSoftware(context: Context): ApiClient.HostSoftwareStatus? {
    val agentToken = Prefs.agentToken(context)
    val hubTrim = Prefs.updateHubUrl(context).trim().trimEnd()
    // A LinkedHashSet keeps the hub first and drops a workspace base that repeats it, so no base
    // is tried twice.
    val agentBases = LinkedHashSet<String>().apply {
        hubTrim.takeIf { it.isNotBlank() }?.let { add(it) }
        addAll(ApiClient.workspaceApiBases(context))
    }
    // Returns null when neither the hub preference nor ApiClient gives any base.
    if (agentBases.isEmpty()) return null
    for (base in agentBases) {
        val url = base + "/api/workshop/software"
        val builder = Request.Builder().url(url)
        // When the token is blank, the header is left off rather than sent empty.
        if (agentToken.isNotBlank()) builder.header("X-Agent-Token", agentToken)
        val req = builder.get().build()
        try {
            ApiClient.smsClientForBase(base).newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                // A missing or blank body is parsed as an empty object and gives an empty item
                // list instead of a parse error.
                val obj = JSONObject(resp.body?.string().orEmpty().ifBlank { "{}" })
                val items = obj.optJSONArray("items") ?: JSONArray()
                val list = mutableListOf<ApiClient.HostSoftwareItem>()
                for (i in 0 until items.length()) {
                    // Entries that are not JSON objects are skipped.
                    val item = items.optJSONObject(i) ?: continue
                    list.add(
                        ApiClient.HostSoftwareItem(
                            key = item.optString("key"),
                            label = item.optString("label"),
                            ok = item.optBoolean(""),
                            required = item.optBoolean("required", true),
                            detail = item.optString("detail"),
                            downloadUrl = item.optString("download_url").ifBlank { item.optString("page_url") },
                            downloadLabel = item.optString("download_label").ifBlank { "" },
                            how = item.optString("how"),
                        ),
                    )
                }
                // This runs only after the body has parsed, so a reply that throws leaves the
                // remembered base unchanged.
                ApiClient.rememberWorkspaceBase(base)
                // When missing_count is absent, it is counted from items that are required and not
                // ok. Required defaults to true. Three items with one failing required and one
                // failing optional give 1.
                return@use ApiClient.HostSoftwareStatus(
                    ok = obj.optBoolean("", true),
                    ready = obj.optBoolean("ready"),
                    hint = obj.optString("hint"),
                    missingCount = obj.optInt("missing_count", list.count { !it.ok && it.required }),
                    items = list,
                )
            }.also { if (it != null) return it }
        } catch (_: Exception) {
        }
    }
    // Reached when every base failed or threw.
    return null
}
