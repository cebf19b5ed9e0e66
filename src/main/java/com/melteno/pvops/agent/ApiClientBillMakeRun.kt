/*
 * Starts a bill-make run by building a JSON body and posting it to the workspace automation
 * endpoint on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 结算单制作：提交 job_id 及可选的 company、kinds、selections、text 开始运行 */
suspend fun billMakeRun(
    jobId: String,
    company: String,
    kinds: JSONArray?,
    selections: JSONArray?,
    text: String,
    context: Context,
): JSONObject = withContext(Dispatchers.IO) {
    val obj = JSONObject().put("job_id", jobId)
    // Blank strings and null arrays are left out, so a body with only job_id is sent when nothing
    // else is given.
    if (company.isNotBlank()) obj.put("company", company)
    if (kinds != null) obj.put("kinds", kinds)
    if (selections != null) obj.put("selections", selections)
    if (text.isNotBlank()) obj.put("text", text)
    ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/automation/bill-make/run",
        obj,
        ApiClient.llmClient,
    )
}
