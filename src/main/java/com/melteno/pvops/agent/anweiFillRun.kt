/*
 * Runs an anwei-fill job, sending the confirm_blank flag and, optionally, user-confirmed field
 * values, and returns the backend's JSON reply.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun anweiFillRun(
    context: Context,
    jobId: String,
    confirmBlank: Boolean,
    confirmedFields: Map<String, Any>?,
): JSONObject =
    withContext(Dispatchers.IO) {
        val body =
            JSONObject()
                .put("job_id", jobId)
                .put("confirm_blank", confirmBlank)
        // A null map leaves confirmed_fields out of the body entirely, while an empty map still
        // sends an empty object.
        if (confirmedFields != null) {
            val fields = JSONObject()
            for ((key, value) in confirmedFields) {
                // JSON-native values are stored as they are, and anything else is sent as its
                // toString() text, e.g. 1.5f becomes "1.5" and listOf(1, 2) becomes "[1, 2]".
                when (value) {
                    is Boolean, is Int, is Long, is Double, is String, is JSONObject, is JSONArray ->
                        fields.put(key, value)
                    else -> fields.put(key, value.toString())
                }
            }
            body.put("confirmed_fields", fields)
        }
        ApiClient.postWorkspaceJson(
            context,
            "/api/agent/workspace/automation/anwei-fill/run",
            body,
            ApiClient.llmClient,
        )
    }
