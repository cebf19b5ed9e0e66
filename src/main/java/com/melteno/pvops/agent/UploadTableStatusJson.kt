/*
 * Fetches upload-table status JSON via getWorkspaceJson, without passing a client or switching
 * dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject

internal suspend fun uploadTableStatusJson(context: Context): JSONObject? =
    ApiClient.getWorkspaceJson(context, "/api/agent/workspace/upload-table")
