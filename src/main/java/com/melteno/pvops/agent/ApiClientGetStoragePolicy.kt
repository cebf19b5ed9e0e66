/*
 * Extracts the policy section from the storage occupancy response, reusing that request instead of
 * calling a separate endpoint.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.getStoragePolicy(context: Context): JSONObject? = withContext(Dispatchers.IO) {
    val o = getStorageOccupancy(context)
    // The result is null when the response is null or "policy" is missing or not an object.
    o?.optJSONObject("policy")
}
