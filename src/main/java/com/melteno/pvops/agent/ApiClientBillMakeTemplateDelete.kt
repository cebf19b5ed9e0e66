/*
 * Deletes one template from the bill-make history by posting its id in a JSON body, on the IO
 * dispatcher using ApiClient.llmClient.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 结算单制作：删除一个历史模板 */
suspend fun billMakeTemplateDelete(context: Context, id: String): JSONObject = withContext(Dispatchers.IO) {
    val obj = JSONObject().put("id", id)
    ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/automation/bill-make/templates/delete",
        obj,
        ApiClient.llmClient,
    )
}
