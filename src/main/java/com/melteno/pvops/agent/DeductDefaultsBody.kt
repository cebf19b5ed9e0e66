/*
 * Reads the deduct automation defaults on the IO dispatcher, so the blocking call leaves the
 * caller's thread; the nullable result passes straight through.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun deductDefaultsBody(context: Context): JSONObject? = withContext(Dispatchers.IO) {
        ApiClient.getWorkspaceJson(context, "/api/agent/workspace/automation/deduct/defaults")
    }
