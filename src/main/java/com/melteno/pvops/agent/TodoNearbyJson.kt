package com.melteno.pvops.agent

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun todoNearbyJson(
    context: Context,
    platform: String,
    powerNo: String,
    woId: String,
    radiusKm: Double,
    scope: String,
    issue: String,
    priority: String,
    address: String,
    lat: Double?,
    lng: Double?,
    elecAccount: String,
): JSONObject? = withContext(Dispatchers.IO) {
    // platform, power_no, wo_id, radius_km and scope are always sent, even when empty; issue,
    // priority, address and elec_account are added only when non-blank, and lat and lng only when
    // non-null.
    val q = buildString {
        append("platform=").append(URLEncoder.encode(platform, "UTF-8"))
        append("&power_no=").append(URLEncoder.encode(powerNo, "UTF-8"))
        append("&wo_id=").append(URLEncoder.encode(woId, "UTF-8"))
        // radius_km is appended unencoded as Kotlin's Double text, so 5.0 is sent as
        // radius_km=5.0.
        append("&radius_km=").append(radiusKm)
        append("&scope=").append(URLEncoder.encode(scope, "UTF-8"))
        if (issue.isNotBlank()) append("&issue=").append(URLEncoder.encode(issue, "UTF-8"))
        if (priority.isNotBlank()) append("&priority=").append(URLEncoder.encode(priority, "UTF-8"))
        if (address.isNotBlank()) append("&address=").append(URLEncoder.encode(address, "UTF-8"))
        lat?.let { append("&lat=").append(it) }
        lng?.let { append("&lng=").append(it) }
        if (elecAccount.isNotBlank()) append("&elec_account=").append(URLEncoder.encode(elecAccount, "UTF-8"))
    }
    ApiClient.getWorkspaceJson(context, "/api/agent/workspace/todos/nearby?$q", ApiClient.todoClient)
}
