/*
 * Suspend wrapper around ApiClient.getTodoNearby, so it must be called from a coroutine.
 */
package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject

// 用 card 里的标识向后端查询附近工单；平台、电站编号、地址都为空时返回 null。
suspend fun nearbyFromCard(platform: String, powerNo: String, address: String, ctx: Context,
                           woId: String, lat: Double?, lng: Double?,
                           extraCode1: String, extraCode2: String, extraCode3: String,
                           account: String, distM: Double): JSONObject? {
    if (platform.isBlank() && powerNo.isBlank() && address.isBlank()) return null
    // The client takes woId and distM right after powerNo, unlike this function's own order, so
    // match positions when editing.
    return ApiClient.getTodoNearby(ctx, platform, powerNo, woId, distM, address, lat, lng,
        extraCode1, extraCode2, extraCode3, account)
}
