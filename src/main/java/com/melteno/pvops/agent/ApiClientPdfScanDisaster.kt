/*
 * Sends the given label to the scan-disaster workspace endpoint as a JSON POST, with the blocking
 * call moved onto the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** 按标签请求后端扫描灾情，返回 JSON */
suspend fun ApiClient.pdfScanDisaster(context: Context, label: String): JSONObject = withContext(Dispatchers.IO) {
    // The label is the body's only field.
    val body = JSONObject().put("label", label)
    postWorkspaceJson(context, "/api/agent/workspace/automation/pdf/scan-disaster", body, llmClient)
}
