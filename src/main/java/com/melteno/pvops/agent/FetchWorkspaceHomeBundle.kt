/*
 * Builds the home-bundle query from two flags and fetches it as JSON on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun getWorkspaceHomeBundle(force: Boolean, cards: Boolean, context: Context): JSONObject? =
    withContext(Dispatchers.IO) {
        val fParam = if (force) "force=1" else "force=0"
        // The cards parameter is added only when true, so force=false with cards=false gives
        // "?force=0", and both true give "?force=1&cards=1".
        val cParam = if (cards) "&cards=1" else ""
        val path = "/api/agent/workspace/home-bundle?$fParam$cParam"
        ApiClient.getWorkspaceJson(context, path)
    }
