/*
 * Fetches the human-attention list off the main thread and passes its JSON to rememberList under
 * the key human_attention.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.listHumanAttention(context: Context, limit: Int = 40): List<ApiClient.PendingHumanItem>? =
    withContext(Dispatchers.IO) {
        val json = ApiClient.getWorkspaceJson(context, "/api/agent/workspace/human-attention?limit=$limit")
            ?: return@withContext null
        rememberList(context, "human_attention", json)
    }
