/*
 * Fetches the pending-human list off the main thread and passes its JSON to rememberList under the
 * key pending_human.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.listPendingHuman(context: Context, limit: Int = 40): List<ApiClient.PendingHumanItem>? =
    withContext(Dispatchers.IO) {
        val json = ApiClient.getWorkspaceJson(context, "/api/agent/pending-human?limit=$limit")
            ?: return@withContext null
        rememberList(context, "pending_human", json)
    }
