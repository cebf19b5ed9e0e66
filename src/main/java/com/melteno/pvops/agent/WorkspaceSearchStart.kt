/*
 * Starts a workspace search by posting the query, a time budget in seconds, and the keep flag
 * under the key force.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

suspend fun SearchResultActivity.startWorkspaceSearch(q: String, budget: Double, keep: Boolean) = ApiClient.postWorkspaceJsonPublic(this, "/api/agent/workspace/search", JSONObject().put("query", q).put("budget_sec", budget).put("force", keep))
