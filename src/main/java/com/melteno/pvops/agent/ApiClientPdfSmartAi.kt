/*
 * Posts a message, together with its scope and target id, to the smart AI workspace endpoint as
 * JSON on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun ApiClient.pdfSmartAi(context: Context, scope: String, targetId: String, message: String): JSONObject =
    withContext(Dispatchers.IO) {
        // Body keys are snake_case, so targetId is sent as target_id; llmClient is passed through
        // as the client.
        postWorkspaceJson(
            context,
            "/api/agent/workspace/automation/pdf/smart/ai",
            JSONObject().put("scope", scope).put("target_id", targetId).put("message", message),
            llmClient,
        )
    }
