package com.melteno.pvops.agent

import android.content.Context

import org.json.JSONObject

internal suspend fun explainTodoCard(
    ctx: Context,
    cardId: String,
    title: String,
    body: String,
): JSONObject? {
    val payload = JSONObject()
        .put("card_id", cardId)
        .put("title", title)
        .put("body", body)
    return ApiClient.postWorkspaceJson(ctx, "/api/agent/workspace/todos/explain", payload)
}
