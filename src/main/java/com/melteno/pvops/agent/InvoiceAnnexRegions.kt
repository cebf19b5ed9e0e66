/*
 * Fetches the invoice-annex regions for a given name as JSON by GET, running the request on the IO
 * dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiClient.invoiceAnnexRegions(context: Context, name: String): JSONObject =
    withContext(Dispatchers.IO) {
        // URLEncoder applies form encoding, where a space becomes a plus; a literal plus is
        // already %2B, so the replace only turns spaces into %20, e.g. "North Zone" becomes
        // North%20Zone.
        val enc = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        getWorkspaceJson(context, "/api/agent/workspace/automation/invoice-annex/regions?name=$enc")
    }
