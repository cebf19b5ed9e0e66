package com.melteno.pvops.agent

import android.content.Context

import org.json.JSONObject

fun postFormatAiJob(context: Context, instruction: String): JSONObject =
    ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/tools/format-ai",
        JSONObject().put("instruction", instruction),
    )
