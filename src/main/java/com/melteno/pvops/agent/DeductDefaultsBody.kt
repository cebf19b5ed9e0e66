package com.melteno.pvops.agent

import android.content.Context

import org.json.JSONObject

internal suspend fun deductDefaultsBody(context: Context): JSONObject? {
        return ApiClient.getWorkspaceJson(context, "/api/agent/workspace/automation/deduct/defaults")
    }
