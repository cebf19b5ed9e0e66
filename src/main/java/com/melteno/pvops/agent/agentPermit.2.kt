package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Runs on the IO dispatcher and returns the permit response JSON.
 */
internal suspend fun agentPermit(context: Context): JSONObject =
    withContext(Dispatchers.IO) {
        ApiClient.getWorkspaceJson(context, "/api/agent/workspace/agent/permit")
    }
