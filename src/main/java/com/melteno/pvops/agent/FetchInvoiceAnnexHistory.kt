/*
 * Fetches the invoice annex history on the IO dispatcher and returns whatever JSON, possibly null,
 * ApiClient.getWorkspaceJson gives back.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * limit goes into the query string as plain decimal text.
 */
suspend fun invoiceAnnexHistory(context: Context, limit: Int): JSONObject? =
    withContext(Dispatchers.IO) {
        ApiClient.getWorkspaceJson(
            context,
            "/api/agent/workspace/automation/invoice-annex/history?limit=$limit",
        )
    }
