/*
 * Posts a search query with its result cards to the workspace export endpoint on the search
 * client, returning its JSONObject result or null.
 */
package com.melteno.pvops.agent

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun exportSearchResult(
    ctx: Context,
    query: String,
    cards: JSONArray,
): JSONObject? {
    val payload = JSONObject().put("query", query).put("cards", cards)
    return ApiClient.postWorkspaceJson(
        ctx, "/api/agent/workspace/search/export", payload, ApiClient.searchClient,
    )
}
