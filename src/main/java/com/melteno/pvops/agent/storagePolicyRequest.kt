/*
 * Nests the retention-days map under retention_days and posts it through
 * ApiClient.postWorkspaceJson, returning its nullable reply.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 保存存储保留策略。 */

internal suspend fun storagePolicyRequest(
    retentionDays: Map<String, Int>,
    context: Context,
): JSONObject? = withContext(Dispatchers.IO) {
    val body = JSONObject().apply {
        put("retention_days", JSONObject().apply {
            // Each map key becomes a JSON key, so an empty map sends an empty object.
            retentionDays.forEach { (k, v) -> put(k, v) }
        })
    }
    ApiClient.postWorkspaceJson(context, "/api/agent/workspace/storage/policy", body)
}
