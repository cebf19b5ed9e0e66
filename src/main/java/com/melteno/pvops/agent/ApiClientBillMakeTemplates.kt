/*
 * Lists the bill-make template pool with a plain GET to a fixed path, run on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 结算单制作：列出模板池 */
suspend fun billMakeTemplates(context: Context): JSONObject = withContext(Dispatchers.IO) {
    ApiClient.getWorkspaceJson(
        context,
        "/api/agent/workspace/automation/bill-make/templates",
    )
}
