/*
 * Posts a template id to the select endpoint so a past bill-make template becomes the current one;
 * the call runs on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 结算单制作：从历史里选一份作本次模板 */
suspend fun billMakeTemplateSelect(context: Context, id: String): JSONObject = withContext(Dispatchers.IO) {
    val obj = JSONObject().put("id", id)
    ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/automation/bill-make/templates/select",
        obj,
        ApiClient.llmClient,
    )
}
