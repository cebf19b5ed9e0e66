package com.melteno.pvops.agent

import android.content.Context

import org.json.JSONObject

fun postPvAgentAction(context: Context, path: String, body: JSONObject): JSONObject =
    ApiClient.postWorkspaceJson(context, path, body, timeoutClient = ApiClient.llmClient)
