/*
 * Sends a card-number lookup of the given kind to the workspace bank-lookup endpoint via
 * ApiClient.bankClient; the number goes under both the card_no and query keys, and the result may
 * be null.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun bankLookup(context: Context, cardNo: String, kind: String): JSONObject? = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("card_no", cardNo)
        .put("query", cardNo)
        .put("kind", kind)
    ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/tools/bank-lookup",
        body,
        ApiClient.bankClient,
    )
}
